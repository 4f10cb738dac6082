/*
 * Collects completion-screen events in a LaunchedEffect and forwards Continue to the coordinator's
 * onContinueWorking.
 */
package ru.meltara.feature.orders.completion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.flow.Flow
import ru.meltara.feature.orders.OrdersCoordinator

/** Передаёт события экрана завершения заказа в [OrdersCoordinator]. */
@Composable
fun OrderCompletionEventHandler(
    events: Flow<OrderCompletionEvent>,
    coordinator: OrdersCoordinator,
) {
    // Keyed on the flow, so a new events instance cancels the old collection and starts a new one.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                OrderCompletionEvent.Continue -> {
                    coordinator.onContinueWorking()
                }
            }
        }
    }
}
