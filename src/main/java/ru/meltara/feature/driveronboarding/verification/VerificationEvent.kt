/*
 * Verification events: a request to fix documents, or closing with the resulting verification
 * status.
 */
package ru.meltara.feature.driveronboarding.verification

import ru.meltara.domain.model.VerificationStatus

internal sealed interface VerificationEvent {
    data object FixDocuments : VerificationEvent
    data class Closed(val status: VerificationStatus) : VerificationEvent
}
