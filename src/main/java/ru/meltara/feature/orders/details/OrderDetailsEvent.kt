/*
 * A closed set of outcomes the order details feature can report: an accepted order, a snackbar
 * notice from a string resource, or a failure.
 */
package ru.meltara.feature.orders.details

import com.aspan.ui.components.snackbar.SnackbarType
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.OrderOffer

sealed interface OrderDetailsEvent {
    /**
     * Only orderId must be given; assignment defaults to Current and order to null.
     */
    data class Accepted(
        val orderId: String,
        val assignment: OrderAssignment = OrderAssignment.Current,
        val order: OrderOffer? = null,
    ) : OrderDetailsEvent
    data class Notice(val type: SnackbarType, val text: StringResource) : OrderDetailsEvent
    data class Failed(val failure: AppFailure) : OrderDetailsEvent
}
