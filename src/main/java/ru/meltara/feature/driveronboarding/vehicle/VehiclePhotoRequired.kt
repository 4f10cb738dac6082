package ru.meltara.feature.driveronboarding.vehicle

import ru.meltara.form.FieldError
import ru.meltara.form.Validator

/**
 * Фото авто обязательно — пустое или отсутствующее значение не проходит.
 */
object VehiclePhotoRequired : Validator<String> {

    /**
     * Whitespace-only strings count as missing, just like null and empty.
     */
    override fun validate(value: String?): FieldError? =
        if (value.isNullOrBlank()) FieldError.Required else null
}
