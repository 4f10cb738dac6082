package ru.meltara.feature.driveronboarding.profile

import ru.meltara.form.FieldError
import ru.meltara.form.Validator

/**
 * Photo is mandatory: reports [FieldError.Required] while the value is null or blank.
 */
object ProfilePhotoRequired : Validator<String> {
    /**
     * Whitespace-only values also count as missing, e.g. " " yields Required.
     */
    override fun validate(value: String?): FieldError? =
        if (value.isNullOrBlank()) FieldError.Required else null
}
