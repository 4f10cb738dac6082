/*
 * Routes the driver registration flow: profile leads to vehicle, vehicle and documents lead to
 * review, review submission leads to verification, and an approved verification switches the app
 * to the main graph. When Review is already in the current back stack, a continue goes back
 * instead of pushing another Review, so edits opened from review end with a back step.
 */
package ru.meltara.yoldas

import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator
import ru.meltara.feature.driveronboarding.DriverOnboardingRoute
import ru.meltara.feature.driveronboarding.toRoute
import ru.meltara.navigation.Navigator

class YoldasDriverOnboardingCoordinator(
    private val app: YoldasAppCoordinator,
    private val navigator: Navigator,
) : DriverOnboardingCoordinator {
    override fun onProfileContinue() {
        if (navigator.stackContains(DriverOnboardingRoute.Review)) {
            navigator.goBack()
        } else {
            navigator.navigate(DriverOnboardingRoute.Vehicle)
        }
    }

    override fun onVehicleContinue() {
        if (navigator.stackContains(DriverOnboardingRoute.Review)) {
            navigator.goBack()
        } else {
            navigator.navigate(DriverOnboardingRoute.Review)
        }
    }

    override fun onDocumentsContinue() {
        if (navigator.stackContains(DriverOnboardingRoute.Review)) {
            navigator.goBack()
        } else {
            navigator.navigate(DriverOnboardingRoute.Review)
        }
    }

    /**
     * Pushes the step's route above Review, so that step's continue handler later finds Review in
     * the stack and goes back.
     */
    override fun onReviewEdit(step: RegistrationStep) {
        navigator.navigate(step.toRoute())
    }

    override fun onReviewSubmitted() {
        navigator.navigate(DriverOnboardingRoute.Verification)
    }

    /** Only an approved driver moves on to the main shell. */
    override fun onVerificationClosed(status: VerificationStatus) {
        if (status == VerificationStatus.Approved) app.showMain()
    }

    override fun onFixDocuments() {
        navigator.navigate(DriverOnboardingRoute.Documents)
    }

    override fun onBack() = navigator.goBack()

    /**
     * False both when the current top-level route has no back stack and when route is not in it.
     */
    private fun Navigator.stackContains(route: DriverOnboardingRoute): Boolean =
        state.backStacks[state.topLevelRoute]?.any { it == route } == true
}
