/*
 * One-off vehicle screen events; VehicleEventHandler turns them into onboarding navigation or
 * feedback messages.
 */
package ru.meltara.feature.driveronboarding.vehicle

import com.aspan.ui.components.snackbar.SnackbarType
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure

sealed interface VehicleEvent {

    data object Continue : VehicleEvent

    /**
     * requiresResubmit reaches the coordinator only in the Registration flow.
     */
    data class Saved(
        val requiresResubmit: Boolean,
    ) : VehicleEvent

    data class Failed(
        val failure: AppFailure,
    ) : VehicleEvent

    data class Notice(
        val type: SnackbarType,
        val text: StringResource,
    ) : VehicleEvent
}
