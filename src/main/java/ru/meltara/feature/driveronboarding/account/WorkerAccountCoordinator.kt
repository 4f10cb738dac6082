/*
 * Extends the onboarding coordinator with three no-argument actions for opening edit and resubmit
 * screens.
 */
package ru.meltara.feature.driveronboarding.account

import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator

interface WorkerAccountCoordinator : DriverOnboardingCoordinator {
    fun openEditProfile()
    fun openEditVehicle()
    fun openResubmitReview()
}
