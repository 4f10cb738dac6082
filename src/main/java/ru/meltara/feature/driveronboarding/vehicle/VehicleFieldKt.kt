/*
 * Maps domain vehicle data fields to form keys; JvmName keeps the Java facade class named
 * VehicleFieldKt.
 */
@file:JvmName("VehicleFieldKt")

package ru.meltara.feature.driveronboarding.vehicle

import ru.meltara.domain.model.VehicleDataField

/**
 * Перевод [VehicleDataField] в [VehicleField]. Для `Type` своего
 * [VehicleField] нет, поэтому возвращается `null`.
 */
fun VehicleDataField.toVehicleField(): VehicleField? = when (this) {
    // The when has no else branch, so a new VehicleDataField value will not compile until it is
    // mapped here or to null.
    VehicleDataField.Brand -> VehicleField.Brand
    VehicleDataField.Model -> VehicleField.Model
    VehicleDataField.Year -> VehicleField.Year
    VehicleDataField.Color -> VehicleField.Color
    VehicleDataField.LicensePlate -> VehicleField.LicensePlate
    VehicleDataField.Photo -> VehicleField.Photo
    VehicleDataField.Type -> null
}
