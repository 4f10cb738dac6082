/*
 * Collects review events while in composition and routes each one: submission and edit requests go
 * to the onboarding coordinator, while failures and notices go to the feedback controller from the
 * composition local.
 */
package ru.meltara.feature.driveronboarding.review

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present

import kotlinx.coroutines.flow.Flow

import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator

@Composable
fun ReviewEventHandler(
    events: Flow<ReviewEvent>,
    coordinator: DriverOnboardingCoordinator,
) {
    val feedback = LocalFeedbackController.current
    // Keyed on the flow, so a new events instance cancels the old collection and starts a new one.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                ReviewEvent.Submitted -> coordinator.onReviewSubmitted()
                is ReviewEvent.Edit -> coordinator.onReviewEdit(event.step)
                is ReviewEvent.Failed -> feedback.present(event.failure.code)
                is ReviewEvent.Notice -> feedback.present(event.type, event.text)
            }
        }
    }
}
