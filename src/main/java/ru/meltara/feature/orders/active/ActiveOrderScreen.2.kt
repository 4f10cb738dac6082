package ru.meltara.feature.orders.active

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aspan.ui.UiRes
import com.aspan.ui.active_order_reject
import com.aspan.ui.cancel
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.ActiveOrderSkeleton
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.ActiveOrder

@Composable
internal fun ActiveOrderContent(
    contentPadding: PaddingValues,
    listState: LazyListState,
    viewModel: ActiveOrderViewModel,
    uiState: State<ActiveOrderUiState>,
    displayState: ContentState<ActiveOrder>,
) {
    // uiState.value is read only in the Content branch, so the other states don't read it while
    // composing.
    when (displayState) {
        ContentState.Loading ->
            ActiveOrderLoading(contentPadding)

        is ContentState.Error -> Box(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Retry goes straight to viewModel.onRetry.
            displayState.toErrorState(onRetry = viewModel::refresh)
        }

        is ContentState.Content -> ActiveOrderBody(
            order = displayState.data,
            listState = listState,
            contentPadding = contentPadding,
            uiState = uiState.value,
            viewModel = viewModel,
        )

        // Пустое и офлайн-состояния показывают тот же скелетон, что и загрузка.
        ContentState.Empty, ContentState.Offline ->
            ActiveOrderLoading(contentPadding)
    }
}

/**
 * Содержимое нижнего листа: отказ от заказа и закрытие листа.
 */
@Composable
internal fun ColumnScope.ActiveOrderSheetContent(
    viewModel: ActiveOrderViewModel,
    uiState: State<ActiveOrderUiState>,
    moreOpen: MutableState<Boolean>,
) {
    // Delegates to the caller's MutableState, so setting moreOpen here also closes the sheet for
    // whoever owns that state.
    var moreOpen by moreOpen
    Column(
        modifier = Modifier.fillMaxWidth(),
        // Кнопки в полную ширину: вторичная сверху, третичная снизу.
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Closes the sheet before asking for the reject. The button is disabled while
        // uiState.acting is true, so another reject can't be started mid-action.
        SecondaryButton(
            text = stringResource(UiRes.string.active_order_reject),
            onClick = {
                moreOpen = false
                viewModel.onRequestReject()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.value.acting,
        )
        // Only closes the sheet. It never calls the view model and stays enabled while acting, so
        // the sheet can always be dismissed.
        TertiaryButton(
            text = stringResource(UiRes.string.cancel),
            onClick = { moreOpen = false },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun ActiveOrderLoading(contentPadding: PaddingValues) {
    // Uses the same contentPadding as the body and error views.
    ActiveOrderSkeleton(modifier = Modifier.padding(contentPadding))
}
