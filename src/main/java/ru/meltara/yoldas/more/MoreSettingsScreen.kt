/*
 * Builds the "more" settings screen: it collects the view model's state and one-shot events, wraps
 * the caller's navigation callbacks into a settings input model for the shared settings assembler,
 * and adds logout and delete-account buttons as its content. The view model is created with an
 * injected logout use case unless one is passed in. Its loggingOut flag drives the logout button's
 * state. Events from the view model are shown through the feedback controller taken from the
 * composition local.
 */
package ru.meltara.yoldas.more

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.aspan.ui.geo_data_menu
import com.aspan.ui.more_logout
import com.aspan.ui.more_notifications
import com.aspan.ui.yol_profile_delete_account
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.button.TertiaryTone
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.theme.AspanTheme
import kotlinx.coroutines.flow.Flow
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import ru.meltara.domain.usecase.LogoutUseCase
import ru.meltara.feature.settings.SettingsCoordinator
import ru.meltara.feature.settings.SettingsInputModel
import ru.meltara.feature.settings.SettingsLinkItem
import ru.meltara.feature.settings.SettingsScreenAssembler

@Composable
fun MoreSettingsScreen(
    onBack: () -> Unit,
    onOpenGeoData: () -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenDeleteAccount: () -> Unit,
    logout: LogoutUseCase = koinInject(),
    viewModel: MoreSettingsViewModel = viewModel { MoreSettingsViewModel(logout) },
) {
    val state by viewModel.state.collectAsState()
    // Events go to a separate composable so failures and notices show up as feedback instead of
    // living in screen state.
    MoreSettingsEventHandler(viewModel.events)

    // Keyed on the three callbacks, so the input model is rebuilt only when one of them changes.
    // onOpenDeleteAccount is not a key because the delete button below uses it directly.
    val inputModel = remember(onBack, onOpenGeoData, onOpenNotificationSettings) {
        SettingsInputModel(
            coordinator = object : SettingsCoordinator {
                override fun onBack() {
                    onBack()
                }
            },
            navigationItems = listOf(
                SettingsLinkItem(UiRes.string.more_notifications, onOpenNotificationSettings),
                SettingsLinkItem(UiRes.string.geo_data_menu, onOpenGeoData),
            ),
        )
    }
    SettingsScreenAssembler(inputModel) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = AspanTheme.spacing.md),
            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        ) {
            // While loggingOut is true the button is disabled and shows loading, so repeated taps
            // cannot start a second logout. Unavailable taps are passed to the view model.
            TertiaryButton(
                text = stringResource(UiRes.string.more_logout),
                onClick = viewModel::onLogout,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loggingOut,
                loading = state.loggingOut,
                tone = TertiaryTone.Muted,
                onUnavailable = viewModel::onUnavailable,
            )
            TertiaryButton(
                text = stringResource(UiRes.string.yol_profile_delete_account),
                onClick = onOpenDeleteAccount,
                modifier = Modifier.fillMaxWidth(),
                tone = TertiaryTone.Destructive,
            )
        }
    }
}

@Composable
private fun MoreSettingsEventHandler(events: Flow<MoreSettingsEvent>) {
    val feedback = LocalFeedbackController.current
    // Keyed on the flow, so collection restarts when a different flow is passed and is cancelled
    // when the handler leaves composition.
    LaunchedEffect(events) {
        // A failure presents only its code, while a notice passes both its type and its text.
        events.collect { event ->
            when (event) {
                is MoreSettingsEvent.Failed -> feedback.present(event.failure.code)
                is MoreSettingsEvent.Notice -> feedback.present(event.type, event.text)
            }
        }
    }
}
