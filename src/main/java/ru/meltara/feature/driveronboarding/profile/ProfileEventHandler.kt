/*
 * Routes profile-step events to their effects while in composition: save and continue outcomes go
 * to the onboarding coordinator, and failures and notices go to the feedback controller.
 */
package ru.meltara.feature.driveronboarding.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present

import kotlinx.coroutines.flow.Flow

import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator

/** Consumes [ProfileEvent]s: the coordinator transitions, and failures and
 *  [Notice][ProfileEvent.Notice]s presented through the feedback controller. */
@Composable
internal fun ProfileEventHandler(
    events: Flow<ProfileEvent>,
    coordinator: DriverOnboardingCoordinator,
) {
    // Read here because composition locals can only be read during composition, not inside the
    // effect's coroutine.
    val feedback = LocalFeedbackController.current
    // Keyed on the flow, so a new flow instance cancels the old collection and restarts it.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                is ProfileEvent.Saved -> coordinator.onProfileSaved(event.requiresResubmit)
                ProfileEvent.Continue -> coordinator.onProfileContinue()
                is ProfileEvent.Failed -> feedback.present(event.failure.code)
                is ProfileEvent.Notice -> feedback.present(event.type, event.text)
            }
        }
    }
}
