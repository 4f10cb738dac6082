/*
 * Drives the vehicle step of driver onboarding by keeping a FormController of six fields in step
 * with an immutable VehicleUiState and sending one-shot events to the screen. Loading, switching
 * the type and reloading after a conflict all go through applyType, which fetches the required
 * fields for the type, fills the form and then fetches a stored photo preview. Each user edit
 * updates the form and then calls publishForm, which rebuilds the whole state from the form
 * snapshot and the private photo, lock and requirement fields. Edits are dropped while the account
 * is read-only, and type, plate and photo edits are also refused while the compliance lock is on.
 * Saving and uploading run in viewModelScope, and the loading and photoUploading flags block
 * overlapping photo actions and saves.
 */
package ru.meltara.feature.driveronboarding.vehicle

import com.aspan.ui.UiRes
import com.aspan.ui.feedback_fill_required
import org.jetbrains.compose.resources.StringResource
import ru.meltara.form.FieldError
import ru.meltara.form.shouldShowFieldError
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_field_locked
import com.aspan.ui.feedback_photo_pick_failed
import com.aspan.ui.feedback_photo_upload_failed
import com.aspan.ui.feedback_request_in_progress
import com.aspan.ui.feedback_worker_recheck
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleDataField
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.model.normalizeLicensePlate
import ru.meltara.domain.repository.WorkerMediaKind
import ru.meltara.domain.usecase.GetDriverRequirementsUseCase
import ru.meltara.domain.usecase.GetVehicleUseCase
import ru.meltara.domain.usecase.GetVerificationUseCase
import ru.meltara.domain.usecase.GetWorkerMediaUseCase
import ru.meltara.domain.usecase.SaveVehicleUseCase
import ru.meltara.domain.usecase.UploadWorkerMediaUseCase
import ru.meltara.form.ExactLength
import ru.meltara.form.FieldHandle
import ru.meltara.form.FocusSignal
import ru.meltara.form.FormController
import ru.meltara.form.Required

/**
 * Whether anything is shown depends on shouldShowFieldError for this error with the touched and
 * submit flags; any shown error, including the four-digit year rule, maps to the same
 * fill-required message.
 */
internal fun FieldError?.toRequiredRes(
    touched: Boolean,
    hasAttemptedSubmit: Boolean,
): StringResource? = if (shouldShowFieldError(touched, hasAttemptedSubmit)) UiRes.string.feedback_fill_required else null

class VehicleViewModel(
    private val getVehicle: GetVehicleUseCase,
    private val saveVehicle: SaveVehicleUseCase,
    private val getRequirements: GetDriverRequirementsUseCase,
    private val uploadMedia: UploadWorkerMediaUseCase,
    private val getVerification: GetVerificationUseCase,
    private val getMedia: GetWorkerMediaUseCase,
) : ViewModel() {
    /**
     * Assigned inside the FormController.build block below, so these handles are usable only after
     * form has been initialized.
     */
    private lateinit var brandField: FieldHandle<String>
    private lateinit var modelField: FieldHandle<String>
    private lateinit var yearField: FieldHandle<String>
    private lateinit var colorField: FieldHandle<String>
    private lateinit var plateField: FieldHandle<String>
    private lateinit var photoField: FieldHandle<String?>

    /**
     * Fields the current vehicle type requires, set by applyType; it drives both visibleFields in
     * the state and the form's visibility policy, and onContinue sends null for any field not in
     * it.
     */
    private var requiredVehicleData: Set<VehicleDataField> = emptySet()

    // Local preview of the vehicle photo; the epoch changes whenever the preview is replaced
    private var photoPreviewBytes: ByteArray? = null
    /**
     * Bumped on every preview change so VehicleUiState equality, which skips the bytes, still sees
     * a new preview.
     */
    private var photoPreviewEpoch: Long = 0
    /**
     * Upload in flight, if any; onPhotoSelected cancels it before starting the next one.
     */
    private var uploadJob: Job? = null
    /**
     * Mirrors the compliance lock from verification; refreshed on load, after each save and on
     * reload.
     */
    private var identityLocked: Boolean = false
    /**
     * Set from outside; while true every edit handler and onContinue return without effect, but
     * proceedField and the notice handlers still run.
     */
    private var accountReadOnly: Boolean = false

    private val form = FormController.build {
        brandField = field(
            key = VehicleField.Brand,
            initial = "",
            rules = listOf(Required),
        )
        modelField = field(
            key = VehicleField.Model,
            initial = "",
            rules = listOf(Required),
        )
        yearField = field(
            key = VehicleField.Year,
            initial = "",
            rules = listOf(ExactLength(4)),
        )
        colorField = field(
            key = VehicleField.Color,
            initial = "",
            rules = listOf(Required),
        )
        plateField = field(
            key = VehicleField.LicensePlate,
            initial = "",
            rules = listOf(Required),
        )
        photoField = field(
            key = VehicleField.Photo,
            initial = null,
            rules = listOf(VehiclePhotoRequired),
        )
        // The lambda reads requiredVehicleData at call time, so a new set from applyType changes
        // which fields the form treats as visible; entries with no matching VehicleField are
        // skipped.
        visibilityPolicy = {
            requiredVehicleData.mapNotNullTo(linkedSetOf()) { it.toVehicleField() }
        }
    }

    /**
     * Must come after form is declared, because readUiState reads the form and the field handles
     * during construction; the first state is type Car with no loading flags.
     */
    private val _uiState = MutableStateFlow(readUiState())
    val state: StateFlow<VehicleUiState> = _uiState.asStateFlow()

    /**
     * With spare buffer and DROP_OLDEST, emit never suspends; if collectors fall more than eight
     * events behind, the oldest are lost.
     */
    private val _events = MutableSharedFlow<VehicleEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<VehicleEvent> = _events.asSharedFlow()

    /**
     * The lock is read before the saved vehicle so the first full state already carries it; with
     * no saved vehicle the form starts as an empty Car.
     */
    init {
        viewModelScope.launch {
            identityLocked = getVerification().complianceLockActive
            val saved = getVehicle()
            applyType(saved?.type ?: VehicleType.Car, saved)
        }
    }

    fun setAccountReadOnly(locked: Boolean) {
        accountReadOnly = locked
    }

    fun onTypeChange(type: VehicleType) {
        if (accountReadOnly) return
        if (identityLocked) {
            emitIdentityLockedNotice()
            return
        }
        // Compared against the state's type, so picking the current type again does not refetch
        // requirements.
        if (type == _uiState.value.type) return
        viewModelScope.launch {
            val current = _uiState.value
            // Carries what the user typed over to the new type: blank texts become null and a
            // partial year such as "20" becomes 20, which applyType turns back into "20".
            val draft =
                Vehicle(
                    type = type,
                    brand = current.brand.takeIf { it.isNotBlank() },
                    model = current.model.takeIf { it.isNotBlank() },
                    year = current.year.toIntOrNull(),
                    color = current.color.takeIf { it.isNotBlank() },
                    licensePlate = current.licensePlate.takeIf { it.isNotBlank() },
                    photoUri = current.photoUri,
                )
            // The photo reference is kept, so applyType fetches its preview again if it is a
            // stored asset.
            applyType(type, draft)
        }
    }

    fun onBrandChange(value: String) {
        if (accountReadOnly) return
        form.onChange(brandField, value)
        publishForm()
    }

    fun onModelChange(value: String) {
        if (accountReadOnly) return
        form.onChange(modelField, value)
        publishForm()
    }

    fun onYearChange(value: String) {
        if (accountReadOnly) return
        // Digits only, at most four: "19a87x6" becomes "1987".
        form.onChange(yearField, value.filter(Char::isDigit).take(4))
        publishForm()
    }

    fun onColorChange(value: String) {
        if (accountReadOnly) return
        form.onChange(colorField, value)
        publishForm()
    }

    fun onPlateChange(value: String) {
        if (accountReadOnly) return
        if (identityLocked) {
            emitIdentityLockedNotice()
            return
        }
        // Normalized before trimming, so the nine-character cap applies to the normalized plate.
        form.onChange(plateField, value.normalizeLicensePlate().take(9))
        publishForm()
    }

    fun onPhotoSelected(
        bytes: ByteArray,
        contentType: String,
    ) {
        if (accountReadOnly) return
        if (identityLocked) {
            emitIdentityLockedNotice()
            return
        }
        // Blocks a new pick while a save or another upload is running.
        if (_uiState.value.loading || _uiState.value.photoUploading) return
        uploadJob?.cancel()
        // Reference and preview are captured so a failed upload can restore exactly what was shown
        // before.
        val previousRef = form.stateOf(photoField).value
        val previousPreview = photoPreviewBytes
        // Sets photoUploading before the launch, so the guard above holds for any pick that
        // arrives while this upload runs.
        publishForm(photoUploading = true)
        uploadJob =
            viewModelScope.launch {
                uploadMedia(WorkerMediaKind.Vehicle, contentType, bytes)
                    .onSuccess { ref ->
                        form.onChange(photoField, ref)
                        photoPreviewBytes = bytes
                        // A new epoch makes the state unequal to the old one even when nothing but
                        // the bytes changed.
                        photoPreviewEpoch += 1
                        publishForm(photoUploading = false)
                    }.onFailure {
                        // The epoch is left alone here because the preview bytes are restored to
                        // the same array as before.
                        form.onChange(photoField, previousRef)
                        photoPreviewBytes = previousPreview
                        publishForm(photoUploading = false)
                        _events.emit(
                            VehicleEvent.Notice(
                                SnackbarType.Error,
                                UiRes.string.feedback_photo_upload_failed,
                            ),
                        )
                    }
            }
    }

    fun onPhotoRemove() {
        if (accountReadOnly) return
        if (identityLocked) {
            emitIdentityLockedNotice()
            return
        }
        if (_uiState.value.loading || _uiState.value.photoUploading) return
        form.onChange(photoField, null)
        photoPreviewBytes = null
        // Bumped so the screen drops the preview it was rendering.
        photoPreviewEpoch += 1
        publishForm()
    }

    /**
     * Cancelling a pick leaves the form and state as they are.
     */
    fun onPhotoPickCancelled() = Unit

    fun onPhotoPickFailed() {
        viewModelScope.launch {
            _events.emit(
                VehicleEvent.Notice(
                    SnackbarType.Warning,
                    UiRes.string.feedback_photo_pick_failed,
                ),
            )
        }
    }

    /**
     * Runs the form's per-field step for the field the screen is on and returns whether the screen
     * may move past it; fields with no form counterpart always pass. It publishes in both cases so
     * touched state and errors appear at once.
     */
    fun proceedField(field: VehicleDataField): Boolean {
        val accepted =
            when (field.toVehicleField()) {
                VehicleField.Brand -> form.proceed(brandField)
                VehicleField.Model -> form.proceed(modelField)
                VehicleField.Year -> form.proceed(yearField)
                VehicleField.Color -> form.proceed(colorField)
                VehicleField.LicensePlate -> form.proceed(plateField)
                VehicleField.Photo -> form.proceed(photoField)
                null -> true
            }
        publishForm()
        return accepted
    }

    fun onContinue() {
        if (accountReadOnly) return
        if (_uiState.value.loading || _uiState.value.photoUploading) return
        val validation = form.validateForSubmit()
        // The focus signal is published before the validity check so an invalid form moves focus
        // to the first bad field.
        publishForm(focusSignal = validation.focusSignal)
        if (!validation.isValid) return

        // Values are read before launching, so edits made while the save runs do not change what
        // is sent.
        val vehicleType = _uiState.value.type
        val visible = requiredVehicleData
        val brand = form.stateOf(brandField).value
        val model = form.stateOf(modelField).value
        val year = form.stateOf(yearField).value
        val color = form.stateOf(colorField).value
        val licensePlate = form.stateOf(plateField).value
        val photoUri = form.stateOf(photoField).value

        publishForm(loading = true)
        viewModelScope.launch {
            val draft =
                Vehicle(
                    type = vehicleType,
                    brand = brand.takeIf { VehicleDataField.Brand in visible },
                    model = model.takeIf { VehicleDataField.Model in visible },
                    year = year.toIntOrNull().takeIf { VehicleDataField.Year in visible },
                    color = color.takeIf { VehicleDataField.Color in visible },
                    licensePlate = licensePlate.takeIf { VehicleDataField.LicensePlate in visible },
                    photoUri = photoUri.takeIf { VehicleDataField.Photo in visible },
                )
            // Fields the type does not require are sent as null, and a year that does not parse
            // becomes null.
            saveVehicle(draft)
                .onSuccess { result ->
                    identityLocked = result.verification.complianceLockActive
                    publishForm(loading = false)
                    // A resubmit warning, when needed, is emitted before Saved so the notice
                    // reaches the screen first.
                    if (result.requiresResubmit) {
                        _events.emit(
                            VehicleEvent.Notice(
                                SnackbarType.Warning,
                                UiRes.string.feedback_worker_recheck,
                            ),
                        )
                    }
                    _events.emit(VehicleEvent.Saved(result.requiresResubmit))
                }.onFailure { throwable ->
                    val failure = throwable.asAppFailure()
                    // On these two failures the form is replaced with the server's vehicle before
                    // loading is cleared, so the user sees the current data.
                    if (failure is AppFailure.ConcurrentUpdate || failure is AppFailure.FieldLocked) {
                        reloadFromServer()
                    }
                    publishForm(loading = false)
                    _events.emit(VehicleEvent.Failed(failure))
                }
        }
    }

    /**
     * Launched because emit is a suspend call and its callers are plain functions.
     */
    private fun emitIdentityLockedNotice() {
        viewModelScope.launch {
            _events.emit(
                VehicleEvent.Notice(
                    SnackbarType.Warning,
                    UiRes.string.feedback_field_locked,
                ),
            )
        }
    }

    private suspend fun reloadFromServer() {
        identityLocked = getVerification().complianceLockActive
        val saved = getVehicle()
        // Keeps the on-screen type when the server has no saved vehicle.
        applyType(saved?.type ?: _uiState.value.type, saved)
    }

    fun onUnavailable(reason: ButtonUnavailable) {
        viewModelScope.launch {
            when (reason) {
                ButtonUnavailable.Loading ->
                    _events.emit(
                        VehicleEvent.Notice(
                            SnackbarType.Info,
                            UiRes.string.feedback_request_in_progress,
                        ),
                    )

                // Running onContinue on a disabled button shows the validation errors and moves
                // focus, explaining why the button is off.
                ButtonUnavailable.Disabled -> onContinue()
            }
        }
    }

    private suspend fun applyType(
        type: VehicleType,
        saved: Vehicle?,
    ) {
        // Fetched first so the visibility policy and visibleFields see the new type's fields
        // before the form values change.
        requiredVehicleData = getRequirements(type).requiredVehicleData
        form.onChange(brandField, saved?.brand.orEmpty())
        form.onChange(modelField, saved?.model.orEmpty())
        form.onChange(yearField, saved?.year?.toString().orEmpty())
        form.onChange(colorField, saved?.color.orEmpty())
        form.onChange(plateField, saved?.licensePlate.orEmpty())
        form.onChange(photoField, saved?.photoUri)
        // A saved photo reference keeps the current preview until loadPersistedPhoto replaces it;
        // without one the preview is cleared.
        if (saved?.photoUri == null) {
            photoPreviewBytes = null
            photoPreviewEpoch += 1
        }
        // A full rebuild that also resets loading, photoUploading and focusSignal to their
        // defaults.
        _uiState.value = readUiState(type = type)
        loadPersistedPhoto(saved?.photoUri)
    }

    private suspend fun loadPersistedPhoto(mediaRef: String?) {
        // Only stored media assets can be fetched for a preview
        val ref = mediaRef?.takeIf { it.startsWith("media://asset/") } ?: return
        publishForm(photoUploading = true)
        getMedia(ref)
            .onSuccess { bytes ->
                if (form.stateOf(photoField).value == ref) {
                    photoPreviewBytes = bytes
                    photoPreviewEpoch += 1
                }
            }
        // Cleared whether or not the fetch succeeded; on failure the preview stays as it was.
        publishForm(photoUploading = false)
    }

    /**
     * A null argument means keep the current value, so these fields cannot be set back to null
     * through this method.
     */
    private fun publishForm(
        focusSignal: FocusSignal? = null,
        loading: Boolean? = null,
        photoUploading: Boolean? = null,
        type: VehicleType? = null,
    ) {
        val current = _uiState.value
        _uiState.value =
            readUiState(
                type = type ?: current.type,
                loading = loading ?: current.loading,
                photoUploading = photoUploading ?: current.photoUploading,
                focusSignal = focusSignal ?: current.focusSignal,
            )
    }

    /**
     * The defaults apply only to the first state and to full rebuilds in applyType; elsewhere
     * publishForm passes the current values.
     */
    private fun readUiState(
        type: VehicleType = VehicleType.Car,
        loading: Boolean = false,
        photoUploading: Boolean = false,
        focusSignal: FocusSignal? = null,
    ): VehicleUiState {
        val formState = form.snapshot.value
        val brand = form.stateOf(brandField)
        val model = form.stateOf(modelField)
        val year = form.stateOf(yearField)
        val color = form.stateOf(colorField)
        val plate = form.stateOf(plateField)
        val photo = form.stateOf(photoField)
        // After a submit attempt errors show whether or not a field was touched; before it, the
        // touched flag and shouldShowFieldError decide.
        val showErrors = formState.hasAttemptedSubmit
        return VehicleUiState(
            type = type,
            brand = brand.value,
            model = model.value,
            year = year.value,
            color = color.value,
            licensePlate = plate.value,
            photoUri = photo.value,
            photoPreviewBytes = photoPreviewBytes,
            photoPreviewEpoch = photoPreviewEpoch,
            visibleFields = requiredVehicleData,
            loading = loading,
            photoUploading = photoUploading,
            identityLocked = identityLocked,
            brandError = brand.error.toRequiredRes(brand.touched, showErrors),
            modelError = model.error.toRequiredRes(model.touched, showErrors),
            yearError = year.error.toRequiredRes(year.touched, showErrors),
            colorError = color.error.toRequiredRes(color.touched, showErrors),
            plateError = plate.error.toRequiredRes(plate.touched, showErrors),
            photoError = photo.error.toRequiredRes(photo.touched, showErrors),
            focusSignal = focusSignal,
        )
    }
}
