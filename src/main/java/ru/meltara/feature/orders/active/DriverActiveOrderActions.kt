package ru.meltara.feature.orders.active

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.CancelReasonSets
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType

/**
 * Driver-initiated cancel/reject action rules for the active order screen.
 */
object DriverActiveOrderActions {

    /** Reject is only valid while the order is accepted. */
    fun canReject(order: ActiveOrder): Boolean = order.status == OrderStatus.Accepted

    /** Driver cancel of an in-flight order (arriving or in progress). */
    fun canCancel(order: ActiveOrder): Boolean =
        order.status in setOf(
            OrderStatus.Arriving,
            OrderStatus.InProgress,
        )

    /** Pickup no-show only once the driver has arrived at the pickup stop. */
    fun canReportPickupNoShow(order: ActiveOrder): Boolean =
        order.status == OrderStatus.Arrived

    /** Recipient no-show only while awaiting the recipient. */
    fun canReportRecipientNoShow(order: ActiveOrder): Boolean =
        order.status == OrderStatus.AwaitingRecipient

    /** Reason code for the pickup no-show notice, based on order type. */
    fun pickupNoShowReason(order: ActiveOrder): CancelReasonCode =
        when (order.type) {
            // Only Taxi maps to CustomerNoShow; every other type, Unspecified included, gets
            // SenderNoShow. The status checks above never overlap, so at most one of reject,
            // cancel, pickup no-show or recipient no-show is allowed for a given status.
            OrderType.Taxi -> CancelReasonCode.CustomerNoShow
            else -> CancelReasonCode.SenderNoShow
        }

    /** Reasons offered for a driver reject. */
    fun rejectReasons(): List<CancelReasonCode> =
        CancelReasonSets.driverRejectReasons()

    /** Reasons offered for a driver cancel. */
    fun cancelReasons(): List<CancelReasonCode> =
        CancelReasonSets.driverCancelReasons()
}
