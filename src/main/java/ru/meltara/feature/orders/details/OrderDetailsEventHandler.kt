/*
 * Turns order-details state and one-off events into UI side effects inside a composable. Three
 * independent LaunchedEffects run here: one passes a non-null assignment to the coordinator, one
 * opens history details when the flag is true, and one collects the event flow to show feedback
 * and report accepted orders. Each effect restarts when its key changes.
 */
package ru.meltara.feature.orders.details

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.aspan.ui.UiRes
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.orders_accepted
import com.aspan.ui.orders_accepted_upcoming
import kotlinx.coroutines.flow.Flow
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.feature.orders.active.PendingActiveOrderStore
import ru.meltara.feature.orders.active.toActiveOrder

@Composable
internal fun OrderDetailsEventHandler(
    events: Flow<OrderDetailsEvent>,
    openAssigned: OrderAssignment?,
    openHistory: Boolean,
    inputModel: OrderDetailsInputModel,
) {
    val feedback = LocalFeedbackController.current

    LaunchedEffect(openAssigned) {
        // A null assignment means there is nothing to report, so the effect ends and runs again
        // only when the key changes.
        val assignment = openAssigned ?: return@LaunchedEffect
        inputModel.coordinator.onOrderAccepted(inputModel.orderId, assignment)
    }

    LaunchedEffect(openHistory) {
        if (openHistory) {
            inputModel.coordinator.onHistoryOrderDetails(inputModel.orderId)
        }
    }

    // Keyed on the flow instance, so a new flow cancels the old collection and starts a fresh one.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                is OrderDetailsEvent.Accepted -> {
                    when (event.assignment) {
                        OrderAssignment.Current,
                        OrderAssignment.Unspecified,
                        -> feedback.present(SnackbarType.Success, UiRes.string.orders_accepted)
                        // Upcoming orders skip storing a pending active order. return@collect ends
                        // handling of this event only, and collection continues with the next one.
                        OrderAssignment.Upcoming -> {
                            feedback.present(SnackbarType.Success, UiRes.string.orders_accepted_upcoming)
                            inputModel.coordinator.onOrderAccepted(event.orderId, event.assignment)
                            return@collect
                        }
                    }
                    // For Current and Unspecified, a present order is converted and stored before
                    // the coordinator is notified.
                    event.order?.toActiveOrder()?.let { PendingActiveOrderStore.put(it) }
                    inputModel.coordinator.onOrderAccepted(event.orderId, event.assignment)
                }
                is OrderDetailsEvent.Failed -> feedback.present(event.failure.code)
                is OrderDetailsEvent.Notice -> feedback.present(event.type, event.text)
            }
        }
    }
}
