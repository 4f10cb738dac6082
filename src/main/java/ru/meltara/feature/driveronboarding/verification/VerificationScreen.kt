/*
 * Renders the driver verification screen from the view model's state, turning the verification
 * status into a title, a supporting line and one bottom button. The view model's events and the
 * input model's coordinator go to a handler that runs alongside the rendering. Rejected shows the
 * first rejection reason and a fix action, and every other status shows a close action. Two fixed
 * check lines with a success tick appear for every status.
 */
package ru.meltara.feature.driveronboarding.verification

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.LargeTopBar
import com.aspan.ui.close
import com.aspan.ui.driver_verification_approved
import com.aspan.ui.driver_verification_check_profile
import com.aspan.ui.driver_verification_check_vehicle
import com.aspan.ui.driver_verification_fix
import com.aspan.ui.driver_verification_pending
import com.aspan.ui.driver_verification_pending_text
import com.aspan.ui.driver_verification_rejected
import com.aspan.ui.job.labelRes
import com.aspan.ui.layout.Screen
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

@Composable
internal fun VerificationScreen(
    inputModel: DriverOnboardingInputModel,
    viewModel: VerificationViewModel,
) {
    // The state is collected as Compose state, so each new status or reason list recomposes the
    // screen.
    val state by viewModel.state.collectAsState()
    // The view model's event stream and the input model's coordinator are passed together to the
    // handler, separate from what is drawn below.
    VerificationEventHandler(viewModel.events, inputModel.coordinator)

    val status = state.status
    // Approved and Rejected have their own title strings, and any other status falls back to the
    // pending title.
    val title = when (status) {
        VerificationStatus.Approved -> UiRes.string.driver_verification_approved
        VerificationStatus.Rejected -> UiRes.string.driver_verification_rejected
        else -> UiRes.string.driver_verification_pending
    }

    Screen(
        modifier = Modifier.fillMaxSize(),
        bottomBar = {
            when (state.status) {
                // Only Rejected offers the fix action, which calls onFix. Every other status,
                // Approved included, shows close, which calls onClose.
                VerificationStatus.Rejected -> {
                    PrimaryButton(
                        text = stringResource(UiRes.string.driver_verification_fix),
                        onClick = viewModel::onFix,
                    )
                }
                else -> {
                    PrimaryButton(
                        text = stringResource(UiRes.string.close),
                        onClick = viewModel::onClose,
                    )
                }
            }
        },
    ) {
        LargeTopBar(
            title = stringResource(title),
            supportingText = if (state.status == VerificationStatus.Rejected) {
                // Only the first reason is shown, even when there are several. An empty list gives
                // null, so the top bar shows no supporting text.
                state.reasons.firstOrNull()?.let { reason ->
                    stringResource(reason.labelRes())
                }
            } else if (state.status != VerificationStatus.Approved) {
                // Every status other than Rejected and Approved gets the pending text.
                stringResource(UiRes.string.driver_verification_pending_text)
            } else null,
        )

        // weight(1f) gives the column the space left over in the screen content.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
            horizontalAlignment = Alignment.Start,
        ) {
            // These check lines are fixed strings and do not change with the status.
            CheckLine(stringResource(UiRes.string.driver_verification_check_profile))
            CheckLine(stringResource(UiRes.string.driver_verification_check_vehicle))
        }
    }
}

@Composable
private fun CheckLine(text: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null contentDescription marks the tick as decorative, and the text beside it carries
        // the meaning.
        Icon(
            imageVector = AspanIcons.check,
            contentDescription = null,
            tint = AspanTheme.colors.success,
        )
        Text(
            text = text,
            style = AspanTheme.typography.body,
            color = AspanTheme.colors.primaryText,
        )
    }
}
