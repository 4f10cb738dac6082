/*
 * Renders the order completion screen. It collects the view model's state and hands the view
 * model's events and the input model's coordinator to OrderCompletionEventHandler. It lays out a
 * collapsing form whose bottom button and back action both call into the view model. The body
 * shows the title and the price string twice.
 */
package ru.meltara.feature.orders.completion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource

import com.aspan.ui.UiRes
import com.aspan.ui.order_completion_continue
import com.aspan.ui.order_completion_earned
import com.aspan.ui.order_completion_title
import com.aspan.ui.orders_price
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.CollapsingTitleMode
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.theme.AspanTheme

@Composable
fun OrderCompletionScreen(inputModel: OrderCompletionInputModel, viewModel: OrderCompletionViewModel) {
    // Recomposes whenever the view model's StateFlow publishes a new state.
    val state by viewModel.state.collectAsState()
    // Events emitted by onContinue and onBack reach the coordinator only through this handler; the
    // screen does nothing else with them.
    OrderCompletionEventHandler(viewModel.events, inputModel.coordinator)

    CollapsingFormScreen(
        title = stringResource(UiRes.string.order_completion_title),
        modifier = Modifier.fillMaxSize(),
        onBack = viewModel::onBack,
        titleMode = CollapsingTitleMode.Collapsed,
        bottomBar = {
            PrimaryButton(
                stringResource(UiRes.string.order_completion_continue),
                viewModel::onContinue,
                Modifier.fillMaxWidth(),
            )
        },
    ) {
        // The three texts are centered vertically with lg gaps between them.
        Column(
            Modifier.fillMaxWidth(),
            Arrangement.spacedBy(AspanTheme.spacing.lg, Alignment.CenterVertically),
            Alignment.CenterHorizontally,
        ) {
            Text(
                stringResource(UiRes.string.order_completion_title),
                style = AspanTheme.typography.title,
                color = AspanTheme.colors.success,
            )
            // For price "500" this shows the orders_price label, a space, then "500".
            Text(
                "${stringResource(UiRes.string.orders_price)} ${state.price}",
                style = AspanTheme.typography.subtitle,
            )
            // A literal "+" is prepended to the same string, so "500" becomes "+500"; since price
            // is a String, no numeric formatting is done.
            Text(
                "${stringResource(UiRes.string.order_completion_earned)} +${state.price}",
                style = AspanTheme.typography.body,
                color = AspanTheme.colors.success,
            )
        }
    }
}
