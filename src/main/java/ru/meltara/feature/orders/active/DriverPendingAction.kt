package ru.meltara.feature.orders.active

/**
 * Driver action in progress: reject, cancel or no-show.
 */
internal enum class DriverPendingAction { Reject, Cancel, NoShow }
