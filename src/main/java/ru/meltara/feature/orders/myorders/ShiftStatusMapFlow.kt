/*
 * Turns a flow of nullable shifts into a flow of statuses: each collect call collects upstream
 * afresh, mapping elements through ShiftStatusMapCollector, where null becomes Offline.
 */
package ru.meltara.feature.orders.myorders

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus

private class ShiftStatusMapFlow(
    private val upstream: Flow<WorkerShift?>,
) : Flow<WorkerShiftStatus> {
    override suspend fun collect(collector: FlowCollector<WorkerShiftStatus>) {
        upstream.collect(ShiftStatusMapCollector(collector))
    }
}
