/*
 * Collects the documents step's events and routes them: failures and notices go to the feedback
 * controller from the composition, and Continue hands control to the onboarding coordinator.
 */
package ru.meltara.feature.driveronboarding.documents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import kotlinx.coroutines.flow.Flow
import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator

@Composable
fun DocumentsEventHandler(
    events: Flow<DocumentsEvent>,
    coordinator: DriverOnboardingCoordinator,
) {
    val feedback = LocalFeedbackController.current
    // Keyed on the flow, so collection restarts only when a different flow is passed, and is
    // cancelled when the handler leaves composition.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                is DocumentsEvent.Failed -> feedback.present(event.failure.code)
                is DocumentsEvent.Notice -> feedback.present(event.type, event.text)
                DocumentsEvent.Continue -> coordinator.onDocumentsContinue()
            }
        }
    }
}
