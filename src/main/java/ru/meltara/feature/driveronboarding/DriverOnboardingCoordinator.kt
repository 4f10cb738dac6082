/*
 * Callback contract for the driver onboarding screens: registration events and step-to-step
 * transitions. Implementations react to these events, for example by navigating. Several
 * registration callbacks have default bodies that delegate to transition callbacks.
 */
package ru.meltara.feature.driveronboarding

import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.VerificationStatus

interface DriverOnboardingCoordinator {

    // ── Регистрация ────────────────────────────────────────────────────────

    fun onProfileSaved(requiresResubmit: Boolean) = onProfileContinue()

    /**
     * The default ignores requiresResubmit and just continues. Override this to branch on that
     * flag.
     */
    fun onVehicleSaved(requiresResubmit: Boolean) = onVehicleContinue()

    fun onReviewSubmitted()

    /**
     * By default a resubmit request is handled exactly like a review submission.
     */
    fun onRequiresResubmit() = onReviewSubmitted()

    fun onReviewEdit(step: RegistrationStep)

    fun onVerificationClosed(status: VerificationStatus)

    // ── Переходы между шагами ──────────────────────────────────────────────

    fun onProfileContinue()

    fun onVehicleContinue()

    fun onDocumentsContinue()

    fun onFixDocuments()

    // ── Общее ───────────────────────────────────────────────────────────────

    /** Назад. */
    fun onBack()
}
