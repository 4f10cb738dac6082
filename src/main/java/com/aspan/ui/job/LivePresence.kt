package com.aspan.ui.job

import com.aspan.ui.order.DriverPickupEtaDisplay
import com.aspan.ui.order.MINUTE
import com.aspan.ui.order.PICKUP_ETA_NOW_WINDOW_MS
import com.aspan.ui.order.driverPickupEtaDisplay
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.push.LivePresence
import ru.meltara.domain.push.LivePresencePhase
import ru.meltara.domain.push.PickupEtaShade
import ru.meltara.domain.usecase.WorkerLiveSession

/** Minutes left at which the pickup ETA turns from Normal to Soon. */
internal const val PICKUP_ETA_SOON_MS = 5 * MINUTE

/**
 * The shift notification's content: the phase of the order being worked on (Online without one)
 * and, on the way to the pickup, the promised ETA with its shade at [nowMs].
 */
fun WorkerLiveSession.toLivePresence(nowMs: Long = System.currentTimeMillis()): LivePresence {
    val order = order ?: return LivePresence(LivePresencePhase.Online)
    val phase = when (order.status) {
        OrderStatus.Accepted, OrderStatus.Arriving -> LivePresencePhase.ToPickup
        OrderStatus.Arrived -> LivePresencePhase.AtPickup
        OrderStatus.InProgress -> LivePresencePhase.OnTrip
        OrderStatus.ArrivedAtDestination, OrderStatus.AwaitingRecipient -> LivePresencePhase.AtDestination
        OrderStatus.Completed, OrderStatus.Canceled -> return LivePresence(LivePresencePhase.Online)
    }
    val eta = order.pickupEtaEpochMs?.takeIf { phase == LivePresencePhase.ToPickup && it > 0L }
    return LivePresence(
        phase = phase,
        orderId = order.id,
        orderType = order.type,
        orderStatus = order.status,
        pickup = order.pickup,
        destination = order.destination,
        pickupEtaEpochMs = eta,
        pickupEtaShade = pickupEtaShade(eta, nowMs),
    )
}

/**
 * Normal while more than five minutes are left, Soon from then until the ETA has expired (see
 * [driverPickupEtaDisplay]), Late after; None without an ETA.
 */
internal fun pickupEtaShade(pickupEtaEpochMs: Long?, nowMs: Long): PickupEtaShade =
    when (val display = pickupEtaEpochMs?.let { driverPickupEtaDisplay(it, nowMs) }) {
        null -> PickupEtaShade.None
        DriverPickupEtaDisplay.Expired -> PickupEtaShade.Late
        DriverPickupEtaDisplay.Now -> PickupEtaShade.Soon
        is DriverPickupEtaDisplay.Remaining ->
            if (display.minutes * MINUTE > PICKUP_ETA_SOON_MS) PickupEtaShade.Normal else PickupEtaShade.Soon
    }

/** True while the session's pickup ETA shade will still change (on the way to the pickup, not yet Late). */
fun WorkerLiveSession.shouldRefreshPickupEtaShade(nowMs: Long): Boolean {
    val order = order ?: return false
    if (order.status != OrderStatus.Accepted && order.status != OrderStatus.Arriving) return false
    return pickupEtaShadeDelayMs(order.pickupEtaEpochMs, nowMs) != null
}

/** Milliseconds until the shade next changes (Normal to Soon, Soon to Late); null when it never will. */
fun pickupEtaShadeDelayMs(pickupEtaEpochMs: Long?, nowMs: Long): Long? {
    val eta = pickupEtaEpochMs?.takeIf { it > 0L } ?: return null
    val left = eta - nowMs
    return when {
        left > PICKUP_ETA_SOON_MS -> left - PICKUP_ETA_SOON_MS
        left > -PICKUP_ETA_NOW_WINDOW_MS -> left + PICKUP_ETA_NOW_WINDOW_MS
        else -> null
    }
}
