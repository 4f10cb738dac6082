/*
 * Bridges the auth screens to the app: startup resolution and OTP success pass the destination to
 * YoldasAppCoordinator, which swaps the whole graph, while the other steps navigate within the
 * auth graph.
 */
package ru.meltara.yoldas

import ru.meltara.domain.model.StartupDestination
import ru.meltara.feature.auth.AuthCoordinator
import ru.meltara.feature.auth.AuthRoute
import ru.meltara.navigation.Navigator

/**
 * When navigator is null, the onboarding, phone and back steps do nothing.
 */
class YoldasAuthCoordinator(
    private val app: YoldasAppCoordinator,
    private val navigator: Navigator?,
) : AuthCoordinator {
    override fun onStartupResolved(destination: StartupDestination) = app.onStartupResolved(destination)

    override fun onOnboardingFinished() {
        navigator?.navigate(AuthRoute.Phone)
    }

    override fun onPhoneContinue(phone: String, cooldownSeconds: Int) {
        navigator?.navigate(AuthRoute.Otp(phone, cooldownSeconds))
    }

    override fun onOtpSuccess(destination: StartupDestination) =
        app.onStartupResolved(destination)

    override fun onBack() {
        navigator?.goBack()
    }
}
