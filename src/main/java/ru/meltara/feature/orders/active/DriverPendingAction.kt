/*
 * Enumerates three driver actions: Reject, Cancel and NoShow.
 */
package ru.meltara.feature.orders.active

enum class DriverPendingAction { Reject, Cancel, NoShow }
