package ru.meltara.feature.orders.active

/** Driver-initiated action flow currently shown in the active-order screen. */
enum class DriverActionFlow {
    /**
     * No driver action flow is open.
     */
    None,
    RejectReason,
    CancelReason,
    ConfirmNoShow,
    ChangePickupEta,
}
