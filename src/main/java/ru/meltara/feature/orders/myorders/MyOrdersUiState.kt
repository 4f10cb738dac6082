/*
 * A snapshot of the my-orders screen state: shift status and shift actions, dialogs, location
 * sharing, assigned orders, and history with its filter. The defaults describe the first frame:
 * the shift, assigned orders and history are loading, the worker is offline and no dialog is open.
 * online treats both Online and Busy as on shift.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.LocationShareState
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.feature.orders.LocationGateDialog
import ru.meltara.feature.orders.ShiftActionPhase
import ru.meltara.feature.orders.ShiftConfirm
import ru.meltara.feature.orders.isBusy

internal data class MyOrdersUiState(
    val shiftStatus: WorkerShiftStatus = WorkerShiftStatus.Offline,
    val shiftLoading: Boolean = true,
    val shiftActionPhase: ShiftActionPhase = ShiftActionPhase.Idle,
    val shiftConfirm: ShiftConfirm? = null,
    val locationDialog: LocationGateDialog? = null,
    /** Показ диалога о настройках уведомлений. */
    val notificationsSettingsDialog: Boolean = false,
    /** Состояние передачи местоположения. */
    val locationShare: LocationShareState = LocationShareState.Idle,
    val assignedState: ContentState<MyOrdersAssignedContent> = ContentState.Loading,
    val cancelingOrderId: String? = null,
    val historyState: ContentState<List<DriverOrder>> = ContentState.Loading,
    /** Фильтр «История». */
    val historyFilter: DriverOrderHistoryFilter = DriverOrderHistoryFilter.Completed,
) {
    /** Работник на смене: онлайн или занят. */
    val online: Boolean get() =
        shiftStatus == WorkerShiftStatus.Online || shiftStatus == WorkerShiftStatus.Busy

    /**
     * Computed from shiftActionPhase on every read instead of stored, so it always matches the
     * current phase.
     */
    val shiftBusy: Boolean get() = shiftActionPhase.isBusy()
}
