/*
 * Loads one history order by id into a state flow and, once the order is shown, builds a route
 * preview between its pickup and dropoff points. On creation it shows an order taken from
 * PendingHistoryOrderStore if one is returned, and otherwise starts load(). load() tries the
 * stored order first, then fetches canceled and completed orders and looks again, ending in
 * Content or a not-found Error. Every path that shows an order goes through showOrder, which
 * clears any earlier route and starts a new preview job.
 */
package ru.meltara.feature.orders.myorders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.orders_load_error
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.routing.preview
import ru.meltara.domain.usecase.BuildRouteUseCase
import ru.meltara.domain.usecase.GetDriverOrdersUseCase
import ru.meltara.domain.usecase.GetHistoryOrderUseCase

class HistoryOrderDetailsViewModel(
    private val orderId: String,
    private val getHistoryOrder: GetHistoryOrderUseCase,
    private val getDriverOrders: GetDriverOrdersUseCase,
    private val buildRoute: BuildRouteUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(HistoryOrderDetailsUiState())
    val state: StateFlow<HistoryOrderDetailsUiState> = _uiState.asStateFlow()

    /**
     * Only one load runs at a time, because load() returns early while this job is still active.
     */
    private var loadJob: Job? = null
    private var routeJob: Job? = null

    init {
        val seeded = PendingHistoryOrderStore.consume(orderId)
        if (seeded != null) {
            showOrder(seeded)
        } else {
            load()
        }
    }

    fun load() {
        val activeLoadJob = loadJob
        if (activeLoadJob != null && activeLoadJob.isActive) {
            return
        }

        loadJob = viewModelScope.launch {
            // A refresh over an order that is already shown keeps it on screen instead of
            // switching back to Loading.
            val currentOrder = (_uiState.value.screenState as? ContentState.Content)?.data
            if (currentOrder == null) {
                _uiState.update {
                    it.copy(
                        screenState = ContentState.Loading,
                    )
                }
            }

            val cachedOrder = getHistoryOrder(orderId)
            if (cachedOrder != null) {
                showOrder(cachedOrder)
                return@launch
            }

            // Refresh the history lists, then look the order up again
            getDriverOrders(DriverOrderHistoryFilter.Canceled)
            getDriverOrders(DriverOrderHistoryFilter.Completed)

            val refreshedOrder = getHistoryOrder(orderId)
            if (refreshedOrder != null) {
                showOrder(refreshedOrder)
            } else {
                // This is reached only when the order is still missing after both fetches, and it
                // replaces any content shown before.
                _uiState.update {
                    it.copy(
                        screenState = ContentState.Error(
                            AppFailure.NotFound.code,
                            UiRes.string.orders_load_error,
                        ),
                    )
                }
            }
        }
    }

    private fun showOrder(order: DriverOrder) {
        _uiState.update {
            // The route fields are reset so that a newly shown order never displays the previous
            // order's route while its preview loads.
            it.copy(
                screenState = ContentState.Content(order),
                routeGeoJson = null,
                routeIsApproximate = false,
            )
        }
        loadRoutePreview(order)
    }

    private fun loadRoutePreview(order: DriverOrder) {
        // Cancelling first stops a slower, older preview from overwriting the route of the newer
        // order.
        routeJob?.cancel()
        // If either point is missing, no preview is requested and the route fields stay null and
        // false.
        val start = order.pickupPoint ?: return
        val end = order.dropoffPoint ?: return

        routeJob = viewModelScope.launch {
            buildRoute.preview(start, end)
                .onSuccess { preview ->
                    _uiState.update {
                        it.copy(
                            routeGeoJson = preview.geoJson,
                            routeIsApproximate = preview.isApproximate,
                        )
                    }
                }
                .onFailure {
                }
        }
    }
}
