/*
 * Adapts the live orders watch to the view model's state. Each emitted Result goes to
 * applySnapshot on success. On failure it replaces the screen state with an orders-load error that
 * carries the failure code, unless the current screen state's keepsContent() reports true.
 */
package ru.meltara.feature.orders.available

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.orders_load_error
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.asAppFailure

internal class AvailableOrdersSnapshotCollector(
    private val viewModel: AvailableOrdersViewModel,
) : FlowCollector<Result<List<OrderOffer>>> {

    override suspend fun emit(result: Result<List<OrderOffer>>) {
        result.onSuccess(viewModel::applySnapshot)
        result.onFailure { error ->
            val currentScreenState = viewModel._uiState.value.screenState
            // When keepsContent() holds, the failure is dropped: the state stays as it is and no
            // event is emitted.
            if (currentScreenState.keepsContent()) return@onFailure
            viewModel._uiState.update { state ->
                state.copy(
                    screenState = ContentState.Error(
                        error.asAppFailure().code,
                        UiRes.string.orders_load_error,
                    ),
                )
            }
        }
    }
}
