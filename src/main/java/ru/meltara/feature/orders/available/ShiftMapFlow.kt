package ru.meltara.feature.orders.available

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus

/** Maps [WorkerShift] into [WorkerShiftStatus], falling back to Offline when there is no shift or status. */
internal class ShiftMapFlow(
    private val upstream: Flow<WorkerShift?>,
) : Flow<WorkerShiftStatus> {
    override suspend fun collect(collector: FlowCollector<WorkerShiftStatus>) {
        // Each collect starts a fresh upstream collection, and nothing is read before that.
        upstream.collect(ShiftMapCollector(collector))
    }
}
