/*
 * Feature input: the event coordinator, back-button visibility and flow, defaulting to
 * Registration with no back button.
 */
package ru.meltara.feature.driveronboarding

data class DriverOnboardingInputModel(
    val coordinator: DriverOnboardingCoordinator,

    /**
     * Флаг видимости кнопки «Назад».
     */
    val showBack: Boolean = false,

    val flow: DriverOnboardingFlow = DriverOnboardingFlow.Registration,
)
