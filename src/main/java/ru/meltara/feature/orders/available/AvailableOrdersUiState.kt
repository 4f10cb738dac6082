/*
 * Holds everything the available-orders screen draws as one immutable value. This covers the offer
 * list and its filter, accept and reject progress for each order, and refresh state. It also
 * covers shift status and shift-action progress, and which dialogs are open. Two derived
 * properties read the shift fields, so callers check shift state in one place.
 */
package ru.meltara.feature.orders.available

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.LocationShareState
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.feature.orders.LocationGateDialog
import ru.meltara.feature.orders.ShiftActionPhase
import ru.meltara.feature.orders.ShiftConfirm
import ru.meltara.feature.orders.isBusy

/**
 * The defaults describe the first frame: the list is loading, the shift is still loading and
 * treated as Offline, and no dialog is open.
 */
data class AvailableOrdersUiState(
    val screenState:            ContentState<List<OrderOffer>> = ContentState.Loading,
    val filter:                 AvailableOrderFilter           = AvailableOrderFilter.All,
    /** ID заказа, для которого выполняется accept; null = нет активного accept. */
    val acceptingOrderId:       String?                        = null,
    /** ID заказа, для которого выполняется reject; null = нет активного reject. */
    val rejectingOrderId:       String?                        = null,
    val refreshing:             Boolean                        = false,
    val shiftStatus:            WorkerShiftStatus              = WorkerShiftStatus.Offline,
    val shiftLoading:           Boolean                        = true,
    val shiftActionPhase:       ShiftActionPhase               = ShiftActionPhase.Idle,
    val shiftConfirm:           ShiftConfirm?                  = null,
    val locationDialog:         LocationGateDialog?            = null,
    val notificationsSettingsDialog: Boolean                    = false,
    val locationShare:          LocationShareState             = LocationShareState.Idle,
) {
    /** Смена открыта: статус Online или Busy. */
    val online: Boolean
        get() = shiftStatus == WorkerShiftStatus.Online || shiftStatus == WorkerShiftStatus.Busy

    /**
     * This delegates to isBusy on the current phase, so it reflects a shift action in progress,
     * not the Busy status that online checks.
     */
    val shiftBusy: Boolean
        get() = shiftActionPhase.isBusy()
}
