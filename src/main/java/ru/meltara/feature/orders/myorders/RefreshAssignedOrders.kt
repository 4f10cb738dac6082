/*
 * Reloads the assigned-orders section of the orders view model from two fetches, current and
 * upcoming orders. The section is replaced only when both succeed. If it shows nothing worth
 * keeping, a failure turns it into an error state. If it already holds content, that content
 * stays, a Failed event is emitted and any half that loaded is merged in.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.keepsScreenContent
import com.aspan.ui.orders_load_error
import kotlinx.coroutines.flow.update
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.asAppFailure
import ru.meltara.feature.orders.OrdersScreenEvent

internal class RefreshAssignedOrders(
    private val viewModel: MyOrdersViewModel,
    private val showLoading: Boolean,
) {
    suspend fun run() {
        // Loading replaces the section only when asked for and when the present state does not
        // keep content, so refreshing over shown orders leaves them visible.
        if (
            showLoading &&
            !keepsScreenContent(viewModel._uiState.value.assignedState)
        ) {
            viewModel._uiState.update { it.copy(assignedState = ContentState.Loading) }
        }

        // The pair is built left to right, so current orders are fetched before upcoming ones;
        // each yields a result of its own.
        val (ordersResult, upcomingResult) = viewModel.getCurrentOrders() to viewModel.getUpcomingOrders()
        if (ordersResult.isSuccess && upcomingResult.isSuccess) {
            viewModel._uiState.update {
                it.copy(
                    assignedState = ContentState.Content(
                        MyOrdersAssignedContent(
                            currentOrders = ordersResult.getOrThrow(),
                            upcoming = upcomingResult.getOrThrow(),
                        ),
                    ),
                )
            }
        } else if (!keepsScreenContent(viewModel._uiState.value.assignedState)) {
            // A current-orders failure takes precedence over an upcoming one, and
            // AppFailure.Unknown is the last fallback.
            val failure = ordersResult.exceptionOrNull()?.asAppFailure()
                ?: upcomingResult.exceptionOrNull()?.asAppFailure()
                ?: AppFailure.Unknown
            viewModel._uiState.update {
                it.copy(
                    assignedState = ContentState.Error(
                        code = failure.code,
                        message = UiRes.string.orders_load_error,
                    ),
                )
            }
        } else {
            // Content stays on screen: report the failure and apply whichever part did load
            ordersResult.exceptionOrNull()?.asAppFailure()?.let { f ->
                viewModel._events.emit(OrdersScreenEvent.Failed(f))
            } ?: upcomingResult.exceptionOrNull()?.asAppFailure()?.let { f ->
                viewModel._events.emit(OrdersScreenEvent.Failed(f))
            }
            // Only one Failed event goes out, for the current-orders failure if there is one, and
            // each half that did succeed is still applied on its own.
            ordersResult.getOrNull()?.let { assigned ->
                viewModel.updateAssignedPartial(currentOrders = assigned)
            }
            upcomingResult.getOrNull()?.let { upcoming ->
                viewModel.updateAssignedPartial(upcoming = upcoming)
            }
        }
    }
}
