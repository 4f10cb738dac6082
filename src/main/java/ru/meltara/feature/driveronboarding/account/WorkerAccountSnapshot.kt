/*
 * Bundles the account screen's data into one value, where only verification is required.
 */
package ru.meltara.feature.driveronboarding.account

import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.Verification

/**
 * Generated equals and hashCode compare the photo byte arrays by reference, not by content.
 */
data class WorkerAccountSnapshot(
    val profile: DriverProfile?,
    val vehicle: Vehicle?,
    val verification: Verification,
    val phone: PhoneNumber?,
    val profilePhotoBytes: ByteArray? = null,
    val vehiclePhotoBytes: ByteArray? = null,
)
