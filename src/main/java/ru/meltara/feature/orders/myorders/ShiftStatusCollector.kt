/*
 * Forwards every shift status collected from a flow straight to the orders view model's
 * onShiftStatus handler.
 */
package ru.meltara.feature.orders.myorders

import kotlinx.coroutines.flow.FlowCollector
import ru.meltara.domain.model.WorkerShiftStatus

private class ShiftStatusCollector(
    private val viewModel: MyOrdersViewModel,
) : FlowCollector<WorkerShiftStatus> {
    override suspend fun emit(value: WorkerShiftStatus) {
        viewModel.onShiftStatus(value)
    }
}
