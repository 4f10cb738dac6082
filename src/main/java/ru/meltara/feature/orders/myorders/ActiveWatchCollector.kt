/*
 * Feeds each result of an active-orders flow into MyOrdersViewModel. On success it refreshes the
 * assigned-orders state and, if the model reports a promoted order, emits a notice and then an
 * OpenActive event. On failure it sets an error state unless keepsScreenContent holds for the
 * current one.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.keepsScreenContent
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.my_orders_scheduled_ready
import com.aspan.ui.orders_load_error
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.asAppFailure
import ru.meltara.feature.orders.OrdersScreenEvent

internal class ActiveWatchCollector(
    private val model: MyOrdersViewModel,
) : FlowCollector<Result<List<ActiveOrder>>> {
    override suspend fun emit(value: Result<List<ActiveOrder>>) {
        value.onSuccess { active ->
            model.updateAssignedPartial(currentOrders = active)
            val promoted = model.takePromoted(active)
            if (promoted != null) {
                // В «Активные» перешла назначенная ранее заявка — переходим к ней.
                model._events.emit(
                    OrdersScreenEvent.Notice(SnackbarType.Success, UiRes.string.my_orders_scheduled_ready)
                )
                // Emitted after the success notice, so collectors get the snackbar before the
                // navigation to the promoted order's id.
                model._events.emit(OrdersScreenEvent.OpenActive(promoted.id))
            }
        }
        value.exceptionOrNull()?.let { throwable ->
            if (!keepsScreenContent(model._uiState.value.assignedState)) {
                // The failure is mapped to its AppFailure code, paired with the generic orders
                // load-error string.
                model._uiState.update {
                    it.copy(assignedState = ContentState.Error(throwable.asAppFailure().code, UiRes.string.orders_load_error))
                }
            }
        }
    }
}
