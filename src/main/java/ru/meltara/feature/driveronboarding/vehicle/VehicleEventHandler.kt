/*
 * Collects vehicle events inside the composition and routes each one. Continue and Saved leave the
 * vehicle step through dispatchVehicleLeave, which picks the coordinator call by onboarding flow.
 * Failed and Notice are shown through the local feedback controller.
 */
package ru.meltara.feature.driveronboarding.vehicle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import kotlinx.coroutines.flow.Flow
import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator
import ru.meltara.feature.driveronboarding.DriverOnboardingFlow
import ru.meltara.feature.driveronboarding.DriverOnboardingInputModel

@Composable
fun VehicleEventHandler(
    events: Flow<VehicleEvent>,
    inputModel: DriverOnboardingInputModel,
) {
    val feedback = LocalFeedbackController.current
    val coordinator = inputModel.coordinator
    val flow = inputModel.flow

    // Keyed on events and flow, so a new stream or a new flow cancels the running collector and
    // starts collecting again.
    LaunchedEffect(events, flow) {
        events.collect { event ->
            when (event) {
                // Continue acts like a save that needs no resubmit.
                VehicleEvent.Continue -> dispatchVehicleLeave(
                    flow = flow,
                    coordinator = coordinator,
                    requiresResubmit = false,
                )
                is VehicleEvent.Saved -> dispatchVehicleLeave(
                    flow = flow,
                    coordinator = coordinator,
                    requiresResubmit = event.requiresResubmit,
                )

                is VehicleEvent.Failed -> feedback.present(event.failure.code)

                is VehicleEvent.Notice -> feedback.present(event.type, event.text)
            }
        }
    }
}

/**
 * The when is exhaustive over DriverOnboardingFlow, so adding a flow value forces a choice here.
 */
fun dispatchVehicleLeave(
    flow: DriverOnboardingFlow,
    coordinator: DriverOnboardingCoordinator,
    requiresResubmit: Boolean,
) {
    when (flow) {
        // Аккаунт: просто назад, requiresResubmit не используется.
        DriverOnboardingFlow.Account -> coordinator.onBack()
        // Registration forwards the flag, e.g. Saved(true) becomes onVehicleSaved(true).
        DriverOnboardingFlow.Registration -> coordinator.onVehicleSaved(requiresResubmit)
    }
}
