package ru.meltara.feature.orders.active

import kotlin.time.Duration

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

import ru.meltara.domain.model.targetPoint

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
        val to = targetPoint(ord) ?: return
        viewModel.buildRoute(from, to)
            .onSuccess { route ->
                viewModel.routeErrorNotified = false
                // A non-road geometry is still shown, flagged as approximate by the domain route.
                viewModel._uiState.update {
                    it.copy(
                        routeGeoJson = route.geoJson,
                        routeIsApproximate = route.isApproximate,
                        routeEtaSeconds = route.etaSeconds,
                    )
                }
            }
            .onFailure {
                viewModel.routeErrorNotified = true
            }
    }
}
