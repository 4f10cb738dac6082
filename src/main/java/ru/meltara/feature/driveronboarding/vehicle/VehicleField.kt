/*
 * Vehicle form field keys, each bound to a fixed wire id.
 */
package ru.meltara.feature.driveronboarding.vehicle

import ru.meltara.form.FieldKey

/**
 * Локальные имена полей машины — **чистые** ([FieldKey]).
 */
sealed class VehicleField(
    override val wireId: String,
) : FieldKey {
    /**
     * These are data objects, so each field has a single key instance and equality is by type.
     */
    data object Photo : VehicleField("vehicle_photo")
    data object Brand : VehicleField("vehicle_brand")
    data object Model : VehicleField("vehicle_model")
    data object Year : VehicleField("vehicle_year")
    data object Color : VehicleField("vehicle_color")
    data object LicensePlate : VehicleField("vehicle_license_plate")
}
