/*
 * Navigation keys for the five onboarding screens. Being serializable lets a stack of these keys
 * be saved and restored.
 */
package ru.meltara.feature.driveronboarding

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.Serializable

@Serializable
sealed interface DriverOnboardingRoute : NavKey {
    @Serializable data object Profile : DriverOnboardingRoute
    @Serializable data object Vehicle : DriverOnboardingRoute
    @Serializable data object Documents : DriverOnboardingRoute
    @Serializable data object Review : DriverOnboardingRoute
    @Serializable data object Verification : DriverOnboardingRoute
}
