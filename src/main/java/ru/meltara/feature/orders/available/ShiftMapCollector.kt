/*
 * Converts each nullable shift into its status for the downstream collector wrapped by
 * ShiftMapFlow; a null shift becomes Offline, so downstream never receives null.
 */
package ru.meltara.feature.orders.available

import kotlinx.coroutines.flow.FlowCollector

import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus

internal class ShiftMapCollector(
    private val downstream: FlowCollector<WorkerShiftStatus>,
) : FlowCollector<WorkerShift?> {
    override suspend fun emit(value: WorkerShift?) {
        downstream.emit(value?.status ?: WorkerShiftStatus.Offline)
    }
}
