/*
 * Lets a collector of shift statuses accept nullable shifts, passing on each shift's status and
 * sending Offline whenever the shift is null.
 */
package ru.meltara.feature.orders.myorders

import kotlinx.coroutines.flow.FlowCollector
import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus

internal class ShiftStatusMapCollector(
    private val downstream: FlowCollector<WorkerShiftStatus>,
) : FlowCollector<WorkerShift?> {
    override suspend fun emit(value: WorkerShift?) {
        downstream.emit(value?.status ?: WorkerShiftStatus.Offline)
    }
}
