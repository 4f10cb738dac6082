/*
 * Shows the delete-account confirmation and connects its buttons to DeleteAccountViewModel. The
 * screen reads the view model's deleting flag to show the button spinner and to lock navigation
 * while the request runs. It collects the view model's one-shot events: a successful deletion goes
 * to the coordinator, and a failure is shown through the shared feedback controller by its code.
 */
package ru.meltara.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.aspan.ui.UiRes
import com.aspan.ui.account_delete_message
import com.aspan.ui.cancel
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.button.TertiaryTone
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.CollapsingTitleMode
import com.aspan.ui.delete
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.yol_profile_delete_account
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel

/** The delete-account confirmation: delete (the session then ends) or cancel and go back. */
@Composable
fun DeleteAccountAssembler(
    inputModel: AccountInputModel,
    viewModel: DeleteAccountViewModel = koinViewModel(),
) {
    val coordinator = inputModel.coordinator
    val deleting by viewModel.deleting.collectAsState()
    val feedback = LocalFeedbackController.current
    // The effect is keyed on the view model, so events are collected once for as long as this
    // instance stays, and collection restarts only if a different instance is supplied.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                // The screen does not navigate by itself after a deletion; leaving the screen is
                // left to the coordinator.
                DeleteAccountEvent.Deleted -> coordinator.onAccountDeleted()
                is DeleteAccountEvent.Failed -> feedback.present(event.failure.code)
            }
        }
    }
    CollapsingFormScreen(
        title = stringResource(UiRes.string.yol_profile_delete_account),
        modifier = Modifier.fillMaxSize(),
        onBack = { if (!deleting) coordinator.onDeleteCancelled() },
        titleMode = CollapsingTitleMode.Collapsed,
        bottomBar = {
            Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
                // The button does not lock itself; a repeat tap during loading is dropped by the
                // view model's own guard.
                PrimaryButton(
                    text = stringResource(UiRes.string.delete),
                    onClick = viewModel::onConfirm,
                    modifier = Modifier.fillMaxWidth(),
                    loading = deleting,
                )
                // The cancel button is disabled while deleting, matching the back guard above.
                TertiaryButton(
                    text = stringResource(UiRes.string.cancel),
                    onClick = coordinator::onDeleteCancelled,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !deleting,
                    tone = TertiaryTone.Muted,
                )
            }
        },
    ) {
        Text(stringResource(UiRes.string.account_delete_message), color = AspanTheme.colors.secondaryText)
    }
}
