/*
 * Holds the order details screen state as one immutable data class, so each update makes a copy
 * with the changed fields.
 */
package ru.meltara.feature.orders.details

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.OrderOffer

/**
 * The defaults describe the initial screen: content loading, no assignment or route, and every
 * flag false.
 */
data class OrderDetailsUiState(
    val screenState: ContentState<OrderOffer> = ContentState.Loading,
    val unavailable: Boolean = false,
    val openAssigned: OrderAssignment? = null,
    val openHistory: Boolean = false,
    val accepting: Boolean = false,
    /** Route geometry as GeoJSON; `null` when no route is available. */
    val routeGeoJson: String? = null,
    val routeIsApproximate: Boolean = false,
)
