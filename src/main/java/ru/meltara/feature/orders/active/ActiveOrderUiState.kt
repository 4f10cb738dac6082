/*
 * Holds the whole active-order screen state in one immutable value. It covers the loaded order,
 * its timeline and cancel details, and flags for driver actions underway. It also holds the
 * reason-form inputs and the driver location with route data. The defaults describe a screen that
 * is still loading, with no action or route yet.
 */
package ru.meltara.feature.orders.active

import com.aspan.ui.components.error.ContentState
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.JobCancelDetails
import ru.meltara.domain.model.JobTimelineEvent

data class ActiveOrderUiState(
    val screenState: ContentState<ActiveOrder> = ContentState.Loading,
    val timeline: List<JobTimelineEvent> = emptyList(),
    val cancelDetails: JobCancelDetails? = null,
    val acting: Boolean = false,
    val settingPickupEta: Boolean = false,
    val confirmComplete: Boolean = false,
    val actionFlow: DriverActionFlow = DriverActionFlow.None,
    val pendingAction: DriverPendingAction? = null,
    val selectedReasonId: String? = null,
    val otherReasonText: String = "",
    val otherNoteVisible: Boolean = false,
    val otherReasonError: StringResource? = null,
    val closed: Boolean = false,
    val driverLocation: DriverLocationUiState = DriverLocationUiState.Unknown,
    val routeGeoJson: String? = null,
    val routeIsApproximate: Boolean = false,
    val routeEtaSeconds: Long? = null,
) {
    /**
     * This is computed from driverLocation on every read and is not stored, so it cannot drift
     * from the location state.
     */
    val driverPoint: GeoPoint? get() = driverLocation.pointOrNull
}
