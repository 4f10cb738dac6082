/*
 * Renders the vehicle step of driver onboarding from VehicleViewModel state and sends every edit,
 * chip tap, photo pick result and continue tap back to that view model. Which inputs appear
 * depends on state.visibleFields. In the Account flow the form is shown read-only and has no
 * bottom button. VehicleTextField uses the fixed VehicleInputOrder, filtered to the visible
 * fields, to choose which field takes initial focus and which one submits. The VehicleType
 * extensions at the end map each type to its string resources.
 */
package ru.meltara.feature.driveronboarding.vehicle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType

import com.aspan.ui.UiRes
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.chip.FilterChip
import com.aspan.ui.components.media.PhotoFormSlot
import com.aspan.ui.components.media.rememberPhotoPickerLauncher
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.textfield.BaseTextField
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.vehicle.LicensePlateBadge
import com.aspan.ui.worker_account_vehicle_support_hint
import com.aspan.ui.worker_account_vehicle_locked_hint
import com.aspan.ui.worker_account_save
import com.aspan.ui.driver_vehicle_type
import com.aspan.ui.driver_photo_replace
import com.aspan.ui.delete
import com.aspan.ui.driver_photo_persisted
import com.aspan.ui.driver_vehicle_brand
import com.aspan.ui.driver_vehicle_model
import com.aspan.ui.driver_vehicle_year
import com.aspan.ui.driver_vehicle_color
import com.aspan.ui.driver_vehicle_plate
import com.aspan.ui.driver_vehicle_plate_hint
import com.aspan.ui.continue_action
import com.aspan.ui.driver_vehicle_type_car
import com.aspan.ui.driver_vehicle_type_motorcycle
import com.aspan.ui.driver_vehicle_type_bicycle
import com.aspan.ui.driver_vehicle_type_scooter
import com.aspan.ui.driver_vehicle_title_car
import com.aspan.ui.driver_vehicle_title_motorcycle
import com.aspan.ui.driver_vehicle_title_bicycle
import com.aspan.ui.driver_vehicle_title_scooter
import com.aspan.ui.driver_vehicle_photo_add_car
import com.aspan.ui.driver_vehicle_photo_add_motorcycle
import com.aspan.ui.driver_vehicle_photo_add_bicycle
import com.aspan.ui.driver_vehicle_photo_add_scooter

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

import ru.meltara.domain.model.VehicleDataField
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.formatLicensePlateDisplay
import ru.meltara.domain.model.formatLicensePlateTyping
import ru.meltara.feature.driveronboarding.DriverOnboardingFlow
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel
import ru.meltara.form.FocusSignal

@Composable
fun VehicleScreen(
    inputModel: DriverOnboardingInputModel,
    viewModel: VehicleViewModel,
) {
    // Each new state emission recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    val accountReadOnly = inputModel.flow == DriverOnboardingFlow.Account
    // This runs on every recomposition, not once per screen entry, so the view model receives the
    // same flag many times.
    viewModel.setAccountReadOnly(accountReadOnly)
    VehicleEventHandler(viewModel.events, inputModel)

    // A picked image goes to the view model as raw bytes plus content type. Cancel and failure
    // take separate paths, so neither one looks like an empty pick.
    val photoPicker = rememberPhotoPickerLauncher(
        onPicked = { viewModel.onPhotoSelected(it.bytes, it.contentType) },
        onCancelled = viewModel::onPhotoPickCancelled,
        onFailed = viewModel::onPhotoPickFailed,
    )
    // The signal is read once, so every field compares itself against the same snapshot during
    // this composition.
    val focus = state.focusSignal

    // The title follows the selected vehicle type. Back is offered only when inputModel.showBack
    // is set. A null bottomBar leaves the read-only account view with no way to submit.
    CollapsingFormScreen(
        title = stringResource(state.type.titleRes()),
        modifier = Modifier.fillMaxSize(),
        onBack = if (inputModel.showBack) inputModel.coordinator::onBack else null,
        bottomBar = if (accountReadOnly) {
            // In read-only mode nothing can be submitted, so the bar is omitted entirely rather
            // than disabled.
            null
        } else {
            {
                // The button is disabled while loading, which blocks a second submission during a
                // pending one.
                PrimaryButton(
                    text = stringResource(
                        if (inputModel.showBack) {
                            // When a back action exists the label is save; otherwise it is
                            // continue. The same showBack flag also decides the back arrow.
                            UiRes.string.worker_account_save
                        } else {
                            UiRes.string.continue_action
                        },
                    ),
                    onClick = viewModel::onContinue,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.loading,
                    loading = state.loading,
                    onUnavailable = viewModel::onUnavailable,
                )
            }
        },
    ) {
        // At most one hint shows, and the read-only support hint wins. For example, a locked
        // identity in the Account flow still shows only the support hint.
        if (accountReadOnly) {
            Text(
                text = stringResource(UiRes.string.worker_account_vehicle_support_hint),
                style = AspanTheme.typography.caption,
                color = AspanTheme.colors.secondaryText,
            )
        } else if (state.identityLocked) {
            Text(
                text = stringResource(UiRes.string.worker_account_vehicle_locked_hint),
                style = AspanTheme.typography.caption,
                color = AspanTheme.colors.secondaryText,
            )
        }

        Text(
            text = stringResource(UiRes.string.driver_vehicle_type),
            style = AspanTheme.typography.caption,
            color = AspanTheme.colors.secondaryText,
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        ) {
            // There is one chip per VehicleType entry, in declaration order. The selected chip is
            // the one equal to state.type. Chips stay visible but disabled in read-only mode, so
            // the current type can still be seen.
            VehicleType.entries.forEach { type ->
                FilterChip(
                    text = type.label(),
                    selected = state.type == type,
                    onClick = { viewModel.onTypeChange(type) },
                    enabled = !accountReadOnly,
                )
            }
        }

        // hasPhoto is based on photoUri, not on the preview bytes. A photo with a URI but no
        // loaded preview still counts as present, and previewBytes may be null while hasPhoto is
        // true. A non-null photoError only marks the slot as failed; the message itself is not
        // passed in.
        if (VehicleDataField.Photo in state.visibleFields) {
            PhotoFormSlot(
                addLabel = stringResource(state.type.photoAddRes()),
                retakeLabel = stringResource(UiRes.string.driver_photo_replace),
                deleteLabel = stringResource(UiRes.string.delete),
                persistedLabel = stringResource(UiRes.string.driver_photo_persisted),
                previewBytes = state.photoPreviewBytes,
                hasPhoto = state.photoUri != null,
                uploading = state.photoUploading,
                hasError = state.photoError != null,
                onPickClick = photoPicker::launch,
                onDeleteClick = viewModel::onPhotoRemove,
                modifier = Modifier.fillMaxWidth(),
                enabled = !accountReadOnly,
                aspectRatio = 4f / 3f,
                shape = RoundedCornerShape(AspanTheme.radius.lg),
            )
        }

        // autoFocusOnOpen is true only when showBack is not true. Screens reached without a back
        // action therefore open with the keyboard on the first visible field, unless a focus
        // signal is already present.
        if (VehicleDataField.Brand in state.visibleFields) {
            VehicleTextField(
                value = state.brand,
                onValueChange = viewModel::onBrandChange,
                label = stringResource(UiRes.string.driver_vehicle_brand),
                field = VehicleDataField.Brand,
                formField = VehicleField.Brand,
                error = state.brandError,
                state = state,
                focus = focus,
                autoFocusOnOpen = inputModel.showBack != true,
                onProceed = { viewModel.proceedField(VehicleDataField.Brand) },
                onDone = viewModel::onContinue,
                readOnly = accountReadOnly,
            )
        }

        if (VehicleDataField.Model in state.visibleFields) {
            VehicleTextField(
                value = state.model,
                onValueChange = viewModel::onModelChange,
                label = stringResource(UiRes.string.driver_vehicle_model),
                field = VehicleDataField.Model,
                formField = VehicleField.Model,
                error = state.modelError,
                state = state,
                focus = focus,
                autoFocusOnOpen = inputModel.showBack != true,
                onProceed = { viewModel.proceedField(VehicleDataField.Model) },
                onDone = viewModel::onContinue,
                readOnly = accountReadOnly,
            )
        }

        // The numeric keyboard only changes the input method. It does not restrict the text, so
        // year validation stays with the view model.
        if (VehicleDataField.Year in state.visibleFields) {
            VehicleTextField(
                value = state.year,
                onValueChange = viewModel::onYearChange,
                label = stringResource(UiRes.string.driver_vehicle_year),
                field = VehicleDataField.Year,
                formField = VehicleField.Year,
                error = state.yearError,
                state = state,
                focus = focus,
                autoFocusOnOpen = inputModel.showBack != true,
                onProceed = { viewModel.proceedField(VehicleDataField.Year) },
                onDone = viewModel::onContinue,
                readOnly = accountReadOnly,
                keyboardType = KeyboardType.Number,
            )
        }

        if (VehicleDataField.Color in state.visibleFields) {
            VehicleTextField(
                value = state.color,
                onValueChange = viewModel::onColorChange,
                label = stringResource(UiRes.string.driver_vehicle_color),
                field = VehicleDataField.Color,
                formField = VehicleField.Color,
                error = state.colorError,
                state = state,
                focus = focus,
                autoFocusOnOpen = inputModel.showBack != true,
                onProceed = { viewModel.proceedField(VehicleDataField.Color) },
                onDone = viewModel::onContinue,
                readOnly = accountReadOnly,
            )
        }

        // The field displays formatLicensePlateTyping of the stored plate. onPlateChange therefore
        // receives the edited formatted text, not the raw state.licensePlate, and must turn it
        // back into the stored form.
        if (VehicleDataField.LicensePlate in state.visibleFields) {
            VehicleTextField(
                value = formatLicensePlateTyping(state.licensePlate),
                onValueChange = viewModel::onPlateChange,
                label = stringResource(UiRes.string.driver_vehicle_plate),
                field = VehicleDataField.LicensePlate,
                formField = VehicleField.LicensePlate,
                error = state.plateError,
                state = state,
                focus = focus,
                autoFocusOnOpen = inputModel.showBack != true,
                onProceed = { viewModel.proceedField(VehicleDataField.LicensePlate) },
                onDone = viewModel::onContinue,
                readOnly = accountReadOnly,
                keyboardCapitalization = KeyboardCapitalization.Characters,
            )
            // The format hint is only useful while editing, so it is hidden in read-only mode.
            if (!accountReadOnly) {
                Text(
                    text = stringResource(UiRes.string.driver_vehicle_plate_hint),
                    style = AspanTheme.typography.caption,
                    color = AspanTheme.colors.tertiaryText,
                )
            }
            // The length check uses the raw stored plate, not the formatted text. With 7
            // characters no badge appears; with 8 or more the badge shows the display-formatted
            // plate.
            if (state.licensePlate.length >= 8) {
                LicensePlateBadge(
                    plateDisplay = formatLicensePlateDisplay(state.licensePlate),
                )
            }
        }
    }
}

/**
 * Only this order decides which visible text field is first, which gets initial focus, and which
 * is last, which gets the Done action. Photo is not listed, so it never takes part in keyboard
 * navigation.
 */
private val VehicleInputOrder = listOf(
    VehicleDataField.Brand,
    VehicleDataField.Model,
    VehicleDataField.Year,
    VehicleDataField.Color,
    VehicleDataField.LicensePlate,
)

/**
 * Wraps BaseTextField for one vehicle input. It works out this field's position among the visible
 * inputs and decides the IME action, the submit handler and whether to request focus. Error text
 * is resolved from the StringResource here. onProceed returns a Boolean that BaseTextField uses as
 * its onNext result.
 */
@Composable
private fun VehicleTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    field: VehicleDataField,
    formField: VehicleField,
    error: StringResource?,
    state: VehicleUiState,
    focus: FocusSignal?,
    autoFocusOnOpen: Boolean,
    onProceed: () -> Boolean,
    onDone: () -> Unit,
    readOnly: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    keyboardCapitalization: KeyboardCapitalization = KeyboardCapitalization.None,
) {
    // For example, if only Brand, Model and Color are visible, inputs is [Brand, Model, Color].
    // Brand is then first and may take focus, and Color is last, so it gets Done and calls onDone.
    val inputs = VehicleInputOrder.filter { it in state.visibleFields }
    // The caller only renders fields that are visible, so this field is always in inputs and
    // lastOrNull is never null here.
    val isLast = field == inputs.lastOrNull()
    // Besides selecting the error text, this decides whether errorFocusGeneration is passed at
    // all.
    val hasError = error != null
    // Focus signal only when it targets this field
    val fieldFocus = focus?.takeIf { it.key == formField }
    // errorFocusGeneration is set only when this field has an error and the signal targets it.
    // focusRequested is true only for the first visible, editable input, when the signal targets
    // that input or when there is no signal and autoFocusOnOpen holds. A signal for a later field
    // reaches it only through focusSignal. The key and generation pair changes on each new signal,
    // while Unit stays constant when the signal targets another field. Only the last input gets an
    // onDone handler; the others move on through onProceed.
    BaseTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = label,
        errorText = error?.let { stringResource(it) },
        errorFocusGeneration = if (hasError) fieldFocus?.generation else null,
        loading = state.loading,
        readOnly = readOnly,
        enabled = !readOnly,
        focusRequested = !readOnly &&
            field == inputs.firstOrNull() &&
            (focus?.key == formField || (focus == null && autoFocusOnOpen)),
        focusSignal = fieldFocus?.let { it.key to it.generation } ?: Unit,
        keyboardType = keyboardType,
        capitalization = keyboardCapitalization,
        imeAction = if (isLast) ImeAction.Done else ImeAction.Next,
        onDone = if (isLast) onDone else null,
        onNext = onProceed,
    )
}

/**
 * Unlike the two functions below, this one is composable and resolves the string itself, so it can
 * only be called from inside a composition. The when covers all four types with no else branch, so
 * adding a VehicleType stops compilation until a branch is added.
 */
@Composable
private fun VehicleType.label(): String = stringResource(
    when (this) {
        VehicleType.Car -> UiRes.string.driver_vehicle_type_car
        VehicleType.Motorcycle -> UiRes.string.driver_vehicle_type_motorcycle
        VehicleType.Bicycle -> UiRes.string.driver_vehicle_type_bicycle
        VehicleType.Scooter -> UiRes.string.driver_vehicle_type_scooter
    },
)

/**
 * Returns a resource rather than a string so that the caller resolves it with stringResource. The
 * screen title changes whenever the selected type changes.
 */
private fun VehicleType.titleRes(): StringResource = when (this) {
    VehicleType.Car -> UiRes.string.driver_vehicle_title_car
    VehicleType.Motorcycle -> UiRes.string.driver_vehicle_title_motorcycle
    VehicleType.Bicycle -> UiRes.string.driver_vehicle_title_bicycle
    VehicleType.Scooter -> UiRes.string.driver_vehicle_title_scooter
}

/**
 * Selects the add-photo label for the current type. The replace, delete and persisted labels are
 * the same for every type.
 */
private fun VehicleType.photoAddRes(): StringResource = when (this) {
    VehicleType.Car -> UiRes.string.driver_vehicle_photo_add_car
    VehicleType.Motorcycle -> UiRes.string.driver_vehicle_photo_add_motorcycle
    VehicleType.Bicycle -> UiRes.string.driver_vehicle_photo_add_bicycle
    VehicleType.Scooter -> UiRes.string.driver_vehicle_photo_add_scooter
}
