/*
 * Holds screen state for one upcoming driver order: content loading state, optional route GeoJSON
 * text, and flags.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.DriverOrder

/**
 * Defaults give the initial state: order still loading, no route, route not approximate, no cancel
 * running.
 */
data class UpcomingOrderDetailsUiState(
    val screenState: ContentState<DriverOrder> = ContentState.Loading,
    val routeGeoJson: String? = null,
    val routeIsApproximate: Boolean = false,
    val canceling: Boolean = false,
)
