package ru.meltara.feature.orders.available

import kotlinx.coroutines.flow.FlowCollector

import ru.meltara.domain.model.WorkerShiftStatus

/** Forwards each shift status to the view model. */
internal class ShiftStatusCollector(
    private val viewModel: AvailableOrdersViewModel,
) : FlowCollector<WorkerShiftStatus> {
    /**
     * Suspends the upstream until the view model has handled this status.
     */
    override suspend fun emit(status: WorkerShiftStatus) = viewModel.onShiftStatus(status)
}
