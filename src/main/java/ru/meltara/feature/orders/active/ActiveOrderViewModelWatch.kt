package ru.meltara.feature.orders.active

import com.aspan.ui.UiRes
import com.aspan.ui.active_order_load_error
import com.aspan.ui.components.error.ContentState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.asAppFailure

/**
 * Domain action: apply orders-stream snapshots and surface subscription errors.
 *
 * Each successful emission runs through [ActiveOrderViewModel.applyOrdersSnapshot].
 * Subscription errors replace content with an error state only if nothing has loaded yet.
 *
 * @property viewModel host for order updates, content state, and error localization
 */
internal class ActiveOrderViewModelWatch(
    private val viewModel: ActiveOrderViewModel,
) : FlowCollector<Result<List<ActiveOrder>>> {
    override suspend fun emit(value: Result<List<ActiveOrder>>) {
        // A Result holds either a value or an error, so only one of these two branches runs per
        // emission.
        value.onSuccess { viewModel.applyOrdersSnapshot(it) }
        value.exceptionOrNull()?.let { error ->
            if (!viewModel.hasContent()) {
                viewModel._uiState.update {
                    it.copy(
                        screenState = ContentState.Error(
                            code = error.asAppFailure().code,
                            message = UiRes.string.active_order_load_error,
                        ),
                    )
                }
            }
        }
    }
}
