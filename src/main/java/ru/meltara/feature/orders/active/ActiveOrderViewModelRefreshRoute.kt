package ru.meltara.feature.orders.active

import kotlin.time.Duration

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

import ru.meltara.domain.model.targetPoint
import ru.meltara.domain.routing.EncodedPolyline
import ru.meltara.domain.routing.RouteRequest

/**
 * Domain action: after [debounce], build a route from the latest driver fix to the order target
 * and publish its polyline and duration to the map state.
 *
 * @property debounce delay before building a route for the latest driver fix
 * @property viewModel host for current driver fix, order, route use case, and map state
 */
internal class ActiveOrderViewModelRefreshRoute(
    private val debounce: Duration,
    private val viewModel: ActiveOrderViewModel,
) {

    suspend fun execute() {
        // The driver point is read after the delay, so the route starts from the newest fix, not
        // the one current when this was called.
        delay(debounce)
        // A missing fix, order or target returns early and leaves both map state and
        // routeErrorNotified unchanged.
        val from = viewModel._uiState.value.driverPoint ?: return
        val ord = viewModel.currentOrder() ?: return
        val to = ord.targetPoint() ?: return
        viewModel.buildRoute(RouteRequest(from, to))
            .onSuccess { route ->
                viewModel.routeErrorNotified = false
                val decoded = EncodedPolyline.decode(route.geometry.data, route.geometry.encoding)
                // A non-road geometry is still shown, flagged as approximate.
                val isRoad = EncodedPolyline.isRoadGeometry(route)
                viewModel._uiState.update {
                    it.copy(
                        routeGeoJson = EncodedPolyline.toLineStringGeoJson(decoded),
                        routeApproximate = !isRoad,
                        routeDurationSeconds = route.durationSeconds,
                    )
                }
            }
            .onFailure {
                viewModel.routeErrorNotified = true
            }
    }
}
