/*
 * Selects the onboarding variant, either Registration or Account.
 */
package ru.meltara.feature.driveronboarding

enum class DriverOnboardingFlow {
    Registration,
    Account,
}
