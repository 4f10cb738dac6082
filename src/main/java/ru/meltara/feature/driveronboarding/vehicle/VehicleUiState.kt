package ru.meltara.feature.driveronboarding.vehicle

import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.VehicleDataField
import ru.meltara.domain.model.VehicleType
import ru.meltara.form.FocusSignal

/**
 * Immutable UI state for the Vehicle screen.
 *
 * **Photo preview:**
 * - [photoPreviewBytes] — raw image bytes for in-Compose rendering
 * - [photoPreviewEpoch] — compared in [equals]/[hashCode] in place of the bytes
 *
 * @property type Currently selected vehicle type; defaults to Car
 * @property brand Vehicle brand text
 * @property model Vehicle model text
 * @property year Vehicle year text
 * @property color Vehicle color text
 * @property licensePlate License plate text
 * @property photoUri Vehicle photo URI
 * @property photoPreviewBytes Photo data for UI preview
 * @property photoPreviewEpoch Version of [photoPreviewBytes] used for equality
 * @property visibleFields Set of fields shown on the screen
 * @property loading Whether an operation is in progress
 * @property photoUploading Whether the photo upload is in progress
 * @property identityLocked Whether vehicle identity fields are locked
 * @property brandError Validation error message for brand field
 * @property modelError Validation error message for model field
 * @property yearError Validation error message for year field
 * @property colorError Validation error message for color field
 * @property plateError Validation error message for plate field
 * @property photoError Validation error message for photo field
 * @property focusSignal Current focus signal for the form
 */
data class VehicleUiState(
    val type: VehicleType = VehicleType.Car,
    val brand: String = "",
    val model: String = "",
    val year: String = "",
    val color: String = "",
    val licensePlate: String = "",
    val photoUri: String? = null,
    val photoPreviewBytes: ByteArray? = null,
    val photoPreviewEpoch: Long = 0L,
    val visibleFields: Set<VehicleDataField> = emptySet(),
    val loading: Boolean = false,
    val photoUploading: Boolean = false,
    val identityLocked: Boolean = false,
    val brandError: StringResource? = null,
    val modelError: StringResource? = null,
    val yearError: StringResource? = null,
    val colorError: StringResource? = null,
    val plateError: StringResource? = null,
    val photoError: StringResource? = null,
    val focusSignal: FocusSignal? = null,
) {
    // The preview bytes are left out; photoPreviewEpoch stands for them.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VehicleUiState) return false
        // The preview bytes are not compared. Replacing photoPreviewBytes without changing
        // photoPreviewEpoch gives an equal state, so a consumer that skips equal values can miss
        // the new preview.
        return type == other.type &&
            brand == other.brand &&
            model == other.model &&
            year == other.year &&
            color == other.color &&
            licensePlate == other.licensePlate &&
            photoUri == other.photoUri &&
            photoPreviewEpoch == other.photoPreviewEpoch &&
            visibleFields == other.visibleFields &&
            loading == other.loading &&
            photoUploading == other.photoUploading &&
            identityLocked == other.identityLocked &&
            brandError == other.brandError &&
            modelError == other.modelError &&
            yearError == other.yearError &&
            colorError == other.colorError &&
            plateError == other.plateError &&
            photoError == other.photoError &&
            focusSignal == other.focusSignal
    }

    /**
     * This must hash exactly the fields equals compares, with the bytes left out, so that equal
     * states get equal hashes. These overrides replace the generated ones, so any new property has
     * to be added both here and in equals.
     */
    override fun hashCode(): Int {
        // Each step multiplies the running value by 31 and adds the next field's hash. Int
        // overflow wraps silently, and the hash stays valid when it does.
        var result = type.hashCode()
        result = result * 31 + brand.hashCode()
        result = result * 31 + model.hashCode()
        result = result * 31 + year.hashCode()
        result = result * 31 + color.hashCode()
        result = result * 31 + licensePlate.hashCode()
        // A null field adds 0.
        result = result * 31 + (photoUri?.hashCode() ?: 0)
        result = result * 31 + photoPreviewEpoch.hashCode()
        result = result * 31 + visibleFields.hashCode()
        result = result * 31 + loading.hashCode()
        result = result * 31 + photoUploading.hashCode()
        result = result * 31 + identityLocked.hashCode()
        result = result * 31 + (brandError?.hashCode() ?: 0)
        result = result * 31 + (modelError?.hashCode() ?: 0)
        result = result * 31 + (yearError?.hashCode() ?: 0)
        result = result * 31 + (colorError?.hashCode() ?: 0)
        result = result * 31 + (plateError?.hashCode() ?: 0)
        result = result * 31 + (photoError?.hashCode() ?: 0)
        result = result * 31 + (focusSignal?.hashCode() ?: 0)
        return result
    }
}
