/*
 * Shows the code-entry screen and connects it to an OtpViewModel created for the phone and
 * cooldown passed in the input. The assembler collects the view model's events: sign-in success
 * goes to the coordinator with the resolved destination, and other failures go to the feedback
 * controller. The screen itself only renders state and sends typing, confirm and resend to the
 * view model, so all rules about what is allowed live in the view model.
 */
package ru.meltara.feature.auth.otp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.aspan.ui.UiRes
import com.aspan.ui.auth_otp_confirm
import com.aspan.ui.auth_otp_label
import com.aspan.ui.auth_otp_resend
import com.aspan.ui.auth_otp_resend_in
import com.aspan.ui.auth_otp_sent_to
import com.aspan.ui.auth_otp_title
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.textfield.BaseTextField
import com.aspan.ui.components.toolbar.LargeTopBar
import com.aspan.ui.layout.Screen
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import ru.meltara.feature.auth.OtpScreenInputModel

@Composable
fun OtpScreenAssembler(input: OtpScreenInputModel) {
    // The parameters must stay in the order phone, then cooldownSeconds, because authModule
    // destructures them in that order.
    val viewModel = koinViewModel<OtpViewModel>(parameters = { parametersOf(input.phone, input.cooldownSeconds) })
    val feedback = LocalFeedbackController.current
    // The effect is keyed on the view model, so the events are collected once for each instance.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is OtpEvent.SignedIn -> input.coordinator.onOtpSuccess(event.destination)
                is OtpEvent.Failed -> feedback.present(event.failure.code)
            }
        }
    }
    OtpScreen(input, viewModel)
}

@Composable
internal fun OtpScreen(input: OtpScreenInputModel, viewModel: OtpViewModel) {
    val state by viewModel.state.collectAsState()
    Screen(
        bottomBar = {
            Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
                PrimaryButton(
                    text = stringResource(UiRes.string.auth_otp_confirm),
                    onClick = viewModel::onConfirm,
                    modifier = Modifier.fillMaxWidth(),
                    loading = state.loading,
                )
                TertiaryButton(
                    text = if (state.resendInSeconds > 0) {
                        stringResource(UiRes.string.auth_otp_resend_in, state.resendInSeconds)
                    } else {
                        stringResource(UiRes.string.auth_otp_resend)
                    },
                    onClick = viewModel::onResend,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.resendInSeconds == 0,
                    loading = state.resending,
                )
            }
        },
    ) {
        LargeTopBar(
            title = stringResource(UiRes.string.auth_otp_title),
            onBack = input.coordinator::onBack,
            supportingText = stringResource(UiRes.string.auth_otp_sent_to, input.phone),
        )
        BaseTextField(
            value = state.code,
            onValueChange = viewModel::onCodeChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(UiRes.string.auth_otp_label),
            errorText = state.error?.let { stringResource(it) },
            loading = state.loading,
            focusRequested = true,
            keyboardType = KeyboardType.NumberPassword,
            onDone = viewModel::onConfirm,
        )
    }
}
