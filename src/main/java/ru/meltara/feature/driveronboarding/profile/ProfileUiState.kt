/*
 * Immutable screen state for the driver profile step: two text fields, the photo reference with an
 * in-memory preview, progress flags, per-field error texts and a one-shot focus signal. Equality
 * is written by hand so that the preview byte array, which would otherwise compare by reference,
 * is left out and a numeric epoch stands in for it.
 */
package ru.meltara.feature.driveronboarding.profile

import org.jetbrains.compose.resources.StringResource

import ru.meltara.form.FocusSignal

data class ProfileUiState(
    val firstName: String = "",
    val lastName: String = "",
    val photoUri: String? = null,
    // Байты превью выбранного фото.
    val photoPreviewBytes: ByteArray? = null,
    // Меняется при каждой подмене photoPreviewBytes: сами байты в equals/hashCode не участвуют.
    val photoPreviewEpoch: Long = 0L,
    val loading: Boolean = false,
    val photoUploading: Boolean = false,

    // Ошибки полей; null, пока ошибку показывать не нужно.
    val firstNameError: StringResource? = null,
    val lastNameError: StringResource? = null,
    val photoError: StringResource? = null,

    val focusSignal: FocusSignal? = null,
) {
    /**
     * Compares every property except photoPreviewBytes, so a new preview is seen only through
     * photoPreviewEpoch. Code that swaps the bytes must also change the epoch, or a StateFlow will
     * treat the new state as equal to the old one and skip it.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProfileUiState) return false
        return firstName == other.firstName &&
            lastName == other.lastName &&
            photoUri == other.photoUri &&
            photoPreviewEpoch == other.photoPreviewEpoch &&
            loading == other.loading &&
            photoUploading == other.photoUploading &&
            firstNameError == other.firstNameError &&
            lastNameError == other.lastNameError &&
            photoError == other.photoError &&
            focusSignal == other.focusSignal
    }

    /**
     * Uses the same properties as equals, so equal states always hash alike.
     */
    override fun hashCode(): Int {
        var result = firstName.hashCode()
        result = result * 31 + lastName.hashCode()
        result = result * 31 + (photoUri?.hashCode() ?: 0)
        result = result * 31 + photoPreviewEpoch.hashCode()
        result = result * 31 + loading.hashCode()
        result = result * 31 + photoUploading.hashCode()
        result = result * 31 + (firstNameError?.hashCode() ?: 0)
        result = result * 31 + (lastNameError?.hashCode() ?: 0)
        result = result * 31 + (photoError?.hashCode() ?: 0)
        result = result * 31 + (focusSignal?.hashCode() ?: 0)
        return result
    }
}
