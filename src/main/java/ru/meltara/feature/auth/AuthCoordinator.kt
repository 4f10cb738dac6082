package ru.meltara.feature.auth

import ru.meltara.domain.model.StartupDestination

/** What the sign-in screens ask of the app: the next step, or where the app continues. */
interface AuthCoordinator {
    fun onStartupResolved(destination: StartupDestination)
    fun onOnboardingFinished()
    fun onPhoneContinue(phone: String, cooldownSeconds: Int)
    fun onOtpSuccess(destination: StartupDestination)
    fun onBack()
}
