/*
 * Turns each event from the orders screen into a UI side effect: a feedback message, a call on the
 * coordinator, or a location callback. Collection runs inside a LaunchedEffect, so it starts when
 * this composable enters composition and is cancelled when it leaves. For accepted orders the
 * message is always shown before the coordinator is called.
 */
package ru.meltara.feature.orders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.orders_accepted
import com.aspan.ui.orders_accepted_upcoming
import com.aspan.ui.UiRes
import kotlinx.coroutines.flow.Flow
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.feature.orders.active.PendingActiveOrderStore
import ru.meltara.feature.orders.active.toActiveOrder

/**
 * Collects [events]: shows feedback messages, routes navigation through [coordinator] and
 * location requests through [onRequestLocationPermission] / [onOpenLocationSettings].
 */
@Composable
internal fun OrdersScreenEventHandler(
    events: Flow<OrdersScreenEvent>,
    coordinator: OrdersCoordinator,
    onRequestLocationPermission: () -> Unit,
    onOpenLocationSettings: (LocationSettingsTarget) -> Unit = {},
) {
    val feedback = LocalFeedbackController.current
    // Keyed on the flow instance, so passing a different flow cancels the old collection and
    // starts a new one. A flow rebuilt on every recomposition would restart collection each time.
    LaunchedEffect(events) {
        // Suspends for the life of the effect and handles events in emission order.
        events.collect { event ->
            when (event) {
                is OrdersScreenEvent.Notice -> feedback.present(event.type, event.text)
                is OrdersScreenEvent.Accepted ->
                    when (event.assignment) {
                        // An upcoming order gets its own message and puts nothing in
                        // PendingActiveOrderStore.
                        OrderAssignment.Upcoming -> {
                            feedback.present(SnackbarType.Success, UiRes.string.orders_accepted_upcoming)
                            coordinator.onOrderAccepted(event.orderId, event.assignment)
                        }
                        OrderAssignment.Current, OrderAssignment.Unspecified -> {
                            feedback.present(SnackbarType.Success, UiRes.string.orders_accepted)
                            // Stash the accepted order for the active order screen.
                            event.order?.toActiveOrder()?.let { PendingActiveOrderStore.put(it) }
                            // Runs after the put, so the order is already stored when the
                            // coordinator is called. If the order is null or converts to null,
                            // nothing is stored, but the coordinator is still called.
                            coordinator.onOrderAccepted(event.orderId, event.assignment)
                        }
                    }
                is OrdersScreenEvent.Failed -> feedback.present(event.failure.code)
                is OrdersScreenEvent.RegistrationRequired -> coordinator.onRegistrationRequired(event.step)
                // Matched without `is` because this event is a singleton object.
                OrdersScreenEvent.RequestLocationPermission -> onRequestLocationPermission()
                is OrdersScreenEvent.OpenLocationSettings -> onOpenLocationSettings(event.target)
                is OrdersScreenEvent.OpenDetails -> coordinator.onOrderDetails(event.orderId)
                is OrdersScreenEvent.OpenHistoryDetails -> coordinator.onHistoryOrderDetails(event.orderId)
                is OrdersScreenEvent.OpenUpcomingDetails -> coordinator.onUpcomingOrderDetails(event.orderId)
                // Open the order as the current one.
                is OrdersScreenEvent.OpenActive -> coordinator.onOrderAccepted(event.orderId, OrderAssignment.Current)
            }
        }
    }
}
