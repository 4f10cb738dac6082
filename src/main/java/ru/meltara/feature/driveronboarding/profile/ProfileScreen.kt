/*
 * Renders the profile step of driver onboarding from the view model's state and sends every user
 * action back to that view model. One-off events go, together with the coordinator, to
 * ProfileEventHandler. The photo launcher passes the picked bytes and content type to
 * onPhotoSelected, and cancellation and failure go to their own callbacks. The input model's
 * showBack flag decides three things: whether back navigation is offered, whether the button reads
 * save or continue, and whether first name takes focus on first show.
 */
package ru.meltara.feature.driveronboarding.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import com.aspan.ui.UiRes
import com.aspan.ui.components.avatar.AvatarSize
import com.aspan.ui.components.avatar.ProfileAvatar
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.media.rememberPhotoPickerLauncher
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.textfield.BaseTextField
import com.aspan.ui.driver_photo_add
import com.aspan.ui.driver_profile_first_name
import com.aspan.ui.driver_profile_last_name
import com.aspan.ui.driver_profile_title
import com.aspan.ui.continue_action
import com.aspan.ui.worker_account_save
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

/** Driver onboarding profile step: avatar + first/last name; CTA label depends on flow. */
@Composable
fun ProfileScreen(
    inputModel: DriverOnboardingInputModel,
    viewModel: ProfileViewModel,
) {
    // collectAsState recomposes on every emission, and every read below uses this one snapshot, so
    // the photo checks and field errors stay consistent within a frame.
    val state by viewModel.state.collectAsState()
    // Events are read from a separate stream from state and are handed to ProfileEventHandler
    // along with the coordinator.
    ProfileEventHandler(events = viewModel.events, coordinator = inputModel.coordinator)

    val photoPicker = rememberPhotoPickerLauncher(
        onPicked = { picked -> viewModel.onPhotoSelected(picked.bytes, picked.contentType) },
        onCancelled = viewModel::onPhotoPickCancelled,
        onFailed = viewModel::onPhotoPickFailed,
    )
    // Null means no field is targeted. The key picks a ProfileField, and a new generation for the
    // same key yields a different focusSignal pair in the text fields below.
    val focus = state.focusSignal
    // A URI alone counts as having a photo, so the prompt caption hides even when there are no
    // preview bytes yet to show in the avatar.
    val hasPhoto = state.photoPreviewBytes != null || state.photoUri != null

    // onBack is the coordinator's back handler only when showBack is true, otherwise null. The
    // button is disabled and shows a spinner while state.loading, and onUnavailableClick reports
    // taps on it to the view model.
    CollapsingFormScreen(
        title = stringResource(UiRes.string.driver_profile_title),
        modifier = Modifier.fillMaxSize(),
        onBack = inputModel.coordinator::onBack.takeIf { inputModel.showBack },
        bottomBar = {
            PrimaryButton(
                text = stringResource(
                    if (inputModel.showBack) UiRes.string.worker_account_save else UiRes.string.continue_action,
                ),
                onClick = viewModel::onContinue,
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                loading = state.loading,
                onUnavailable = viewModel::onUnavailable,
            )
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        ) {
            // The avatar shows the preview bytes and is loading and disabled while photoUploading
            // is true.
            ProfileAvatar(
                photoBytes = state.photoPreviewBytes,
                contentDescription = stringResource(UiRes.string.driver_photo_add),
                onClick = {
                    if (state.photoUploading) {
                        // A tap during an upload is reported as ButtonUnavailable.Loading instead
                        // of opening the picker.
                        viewModel.onUnavailable(ButtonUnavailable.Loading)
                    } else {
                        photoPicker.launch()
                    }
                },
                size = AvatarSize.Profile,
                loading = state.photoUploading,
                enabled = !state.photoUploading,
            )
            // Prompt caption while no photo is set; otherwise only the photo error, if any.
            if (!hasPhoto) {
                Text(
                    text = stringResource(UiRes.string.driver_photo_add),
                    style = AspanTheme.typography.caption,
                    color = if (state.photoError != null) {
                        // Without a photo, the prompt itself turns to the error colour rather than
                        // showing a separate error line.
                        AspanTheme.colors.error
                    } else {
                        AspanTheme.colors.secondaryText
                    },
                )
            } else if (state.photoError != null) {
                // The non-null assertion holds because this branch is reached only after the null
                // check on the same snapshot.
                Text(
                    text = stringResource(state.photoError!!),
                    style = AspanTheme.typography.caption,
                    color = AspanTheme.colors.error,
                )
            }
        }

        // Focus is requested when the signal targets this field, or when there is no signal and
        // showBack is false. For example, focus null with showBack false gives true, and focus
        // null with showBack true gives false. focusSignal is this field's (key, generation) pair
        // or Unit, so only signals for this field change it. errorFocusGeneration is set only when
        // this field both has an error and is the focus target. Losing focus calls
        // onFirstNameBlur.
        BaseTextField(
            value = state.firstName,
            onValueChange = viewModel::onFirstNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(UiRes.string.driver_profile_first_name),
            errorText = state.firstNameError?.let { stringResource(it) },
            loading = state.loading,
            focusRequested = focus?.key == ProfileField.FirstName ||
                (focus == null && !inputModel.showBack),
            focusSignal = focus?.takeIf { it.key == ProfileField.FirstName }?.let { it.key to it.generation } ?: Unit,
            errorFocusGeneration = state.firstNameError?.takeIf { focus?.key == ProfileField.FirstName }?.let { focus?.generation },
            imeAction = ImeAction.Next,
            capitalization = KeyboardCapitalization.Words,
            onNext = viewModel::proceedFirstName,
            onFocusChange = { has -> if (!has) viewModel.onFirstNameBlur() },
        )

        // Wired like first name but never focused without a signal. onDone also goes to
        // onContinue besides onNext.
        BaseTextField(
            value = state.lastName,
            onValueChange = viewModel::onLastNameChange,
            modifier = Modifier.fillMaxWidth(),
            label = stringResource(UiRes.string.driver_profile_last_name),
            errorText = state.lastNameError?.let { stringResource(it) },
            loading = state.loading,
            focusRequested = focus?.key == ProfileField.LastName,
            focusSignal = focus?.takeIf { it.key == ProfileField.LastName }?.let { it.key to it.generation } ?: Unit,
            errorFocusGeneration = state.lastNameError?.takeIf { focus?.key == ProfileField.LastName }?.let { focus?.generation },
            imeAction = ImeAction.Next,
            onNext = viewModel::proceedLastName,
            onDone = viewModel::onContinue,
            onFocusChange = { has -> if (!has) viewModel.onLastNameBlur() },
            capitalization = KeyboardCapitalization.Words,
        )
    }
}
