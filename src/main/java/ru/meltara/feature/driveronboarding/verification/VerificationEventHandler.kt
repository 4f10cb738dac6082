/*
 * Forwards each collected verification event to the onboarding coordinator: FixDocuments calls
 * onFixDocuments, and Closed passes its status to onVerificationClosed.
 */
package ru.meltara.feature.driveronboarding.verification

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.Flow
import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator

@Composable
internal fun VerificationEventHandler(
    events: Flow<VerificationEvent>,
    coordinator: DriverOnboardingCoordinator,
) {
    // Keyed on the flow, so a new flow instance cancels the running collection and restarts it.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                VerificationEvent.FixDocuments -> coordinator.onFixDocuments()
                is VerificationEvent.Closed -> coordinator.onVerificationClosed(event.status)
            }
        }
    }
}
