/*
 * Holds the order's load status, plus an optional route preview geometry and whether that route is
 * approximate.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.DriverOrder

data class HistoryOrderDetailsUiState(
    val screenState: ContentState<DriverOrder> = ContentState.Loading,
    val routeGeoJson: String? = null,
    val routeIsApproximate: Boolean = false,
)
