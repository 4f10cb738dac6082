/*
 * Copies each location-sharing state from a flow into the orders view model's UI state, and emits
 * a warning snackbar event when sharing enters the failed state. The last seen state persists
 * across emissions, so the constructor's initial value decides whether a first Failed emission
 * warns.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.UiRes
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.orders_location_share_failed
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.meltara.domain.model.LocationShareState
import ru.meltara.feature.orders.OrdersScreenEvent

internal class LocationShareCollector(
    private val viewModel: MyOrdersViewModel,
    private var previous: LocationShareState?,
) : FlowCollector<LocationShareState> {
    override suspend fun emit(value: LocationShareState) {
        viewModel._uiState.update {
            it.copy(locationShare = value)
        }
        // Warn only when sharing switches into the failed state
        if (value == LocationShareState.Failed && previous != LocationShareState.Failed) {
            viewModel._events.emit(
                OrdersScreenEvent.Notice(
                    SnackbarType.Warning,
                    UiRes.string.orders_location_share_failed,
                ),
            )
        }
        // Storing the value here stops repeated Failed emissions from warning again.
        previous = value
    }
}
