/*
 * Verification screen state: a status that starts as Pending, and rejection reasons that are empty
 * by default.
 */
package ru.meltara.feature.driveronboarding.verification

import ru.meltara.domain.model.RejectionReason
import ru.meltara.domain.model.VerificationStatus

internal data class VerificationUiState(
    val status: VerificationStatus = VerificationStatus.Pending,
    val reasons: List<RejectionReason> = emptyList(),
)
