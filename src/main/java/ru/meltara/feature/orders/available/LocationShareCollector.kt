/*
 * Mirrors each location-share state into the view model's UI state and sends one warning notice
 * whenever sharing moves into Failed. The last seen state lives in a Ref owned by the caller, so
 * it carries across emissions.
 */
package ru.meltara.feature.orders.available

import com.aspan.ui.UiRes
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.orders_location_share_failed

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.meltara.domain.model.LocationShareState
import ru.meltara.feature.orders.OrdersScreenEvent

internal class LocationShareCollector(
    private val viewModel: AvailableOrdersViewModel,
    private val previous: Ref.ObjectRef<LocationShareState>,
) : FlowCollector<LocationShareState> {
    override suspend fun emit(share: LocationShareState) {
        viewModel._uiState.update { it.copy(locationShare = share) }
        // Surface the failure once, as a notice, on the transition into Failed.
        if (share == LocationShareState.Failed && previous.element != LocationShareState.Failed) {
            viewModel._events.emit(
                OrdersScreenEvent.Notice(
                    SnackbarType.Warning,
                    UiRes.string.orders_location_share_failed,
                ),
            )
        }
        // Set after the check so it compares against the prior state; Failed followed by Failed
        // sends no second notice.
        previous.element = share
    }
}
