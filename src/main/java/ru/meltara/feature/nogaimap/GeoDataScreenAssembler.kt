/*
 * Lists the offline map regions and lets the user install or remove each one. The assembler reads
 * two state flows from GeoDataViewModel: the region list and the set of busy region ids. It also
 * forwards every failure the view model emits to the feedback controller. Each region gets a card
 * with its name, an installed line when installed, and one button. The button's label and action
 * follow the installed flag, and it spins while that region's id is busy.
 */
package ru.meltara.feature.nogaimap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.CollapsingTitleMode
import com.aspan.ui.delete
import com.aspan.ui.geo_data_description
import com.aspan.ui.geo_data_install
import com.aspan.ui.geo_data_installed
import com.aspan.ui.geo_data_menu
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The offline geo data: each region with its state and a button to install or remove it. */
@Composable
fun GeoDataScreenAssembler(
    inputModel: GeoDataInputModel,
    viewModel: GeoDataViewModel = koinViewModel(),
) {
    val regions by viewModel.regions.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val feedback = LocalFeedbackController.current
    // Keyed on the view model; failures emitted before collection starts are not replayed.
    LaunchedEffect(viewModel) {
        viewModel.failures.collect { feedback.present(it.code) }
    }
    CollapsingFormScreen(
        title = stringResource(UiRes.string.geo_data_menu),
        modifier = Modifier.fillMaxSize(),
        onBack = inputModel.coordinator::onBack,
        titleMode = CollapsingTitleMode.Collapsed,
    ) {
        Text(stringResource(UiRes.string.geo_data_description), color = AspanTheme.colors.secondaryText)
        // Regions are composed eagerly inside the form screen, all of them on each recomposition,
        // not lazily.
        regions.forEach { region ->
            BaseCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
                    Column(Modifier.weight(1f)) {
                        Text(region.name, style = AspanTheme.typography.subtitle)
                        if (region.installed) {
                            Text(stringResource(UiRes.string.geo_data_installed), style = AspanTheme.typography.bodySmall, color = AspanTheme.colors.secondaryText)
                        }
                    }
                    // The composed installed flag picks the call: an installed region is removed,
                    // any other is installed.
                    SecondaryButton(
                        text = stringResource(if (region.installed) UiRes.string.delete else UiRes.string.geo_data_install),
                        onClick = { if (region.installed) viewModel.onRemove(region.id) else viewModel.onInstall(region.id) },
                        loading = region.id in busy,
                    )
                }
            }
        }
    }
}
