/*
 * Runs the phone entry step of sign-in. PhoneScreenAssembler gets the view model from Koin and
 * collects its one-off events: a sent code goes to the auth coordinator with the phone and
 * cooldown, and a failure goes to the feedback controller. PhoneScreen draws the view model's
 * state as a focused phone field with its error, and a bottom button. The button and the
 * keyboard's done action both call onContinue, and both show loading while a request runs.
 */
package ru.meltara.feature.auth.phone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.aspan.ui.UiRes
import com.aspan.ui.auth_phone_get_code
import com.aspan.ui.auth_phone_label
import com.aspan.ui.auth_phone_subtitle
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.textfield.BaseTextField
import com.aspan.ui.components.toolbar.LargeTopBar
import com.aspan.ui.layout.Screen
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ru.meltara.feature.auth.AuthScreenInputModel

@Composable
fun PhoneScreenAssembler(input: AuthScreenInputModel) {
    val viewModel = koinViewModel<PhoneViewModel>()
    val feedback = LocalFeedbackController.current
    // Keyed on the view model, so collection starts once and restarts only for a new instance; an
    // event emitted while nothing collects is not replayed later.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is PhoneEvent.CodeSent -> input.coordinator.onPhoneContinue(event.phone, event.cooldownSeconds)
                is PhoneEvent.Failed -> feedback.present(event.failure.code)
            }
        }
    }
    PhoneScreen(input, viewModel)
}

@Composable
internal fun PhoneScreen(input: AuthScreenInputModel, viewModel: PhoneViewModel) {
    // Every state change from the view model recomposes the field and the button together, so
    // their loading flags never disagree.
    val state by viewModel.state.collectAsState()
    Screen(
        bottomBar = {
            PrimaryButton(
                text = stringResource(UiRes.string.auth_phone_get_code),
                onClick = viewModel::onContinue,
                modifier = Modifier.fillMaxWidth(),
                loading = state.loading,
            )
        },
    ) {
        LargeTopBar(title = stringResource(input.appTitle), supportingText = stringResource(UiRes.string.auth_phone_subtitle))
        // The error resource is resolved only when set; a null error shows no error text.
        BaseTextField(
            value = state.phone,
            onValueChange = viewModel::onPhoneChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(UiRes.string.auth_phone_label),
            errorText = state.error?.let { stringResource(it) },
            loading = state.loading,
            focusRequested = true,
            keyboardType = KeyboardType.Phone,
            onDone = viewModel::onContinue,
        )
    }
}
