package ru.meltara.feature.orders.active

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.OrderStatus

/**
 * In-memory holder for a just-accepted order. [consume] hands it out once,
 * and only for the matching order id.
 */
internal object PendingActiveOrderStore {
    /**
     * Single slot: a later put replaces any order not yet consumed.
     */
    private var pending: ActiveOrder? = null

    fun put(order: ActiveOrder) {
        pending = order
    }

    fun consume(orderId: String): ActiveOrder? {
        // A different id returns null and leaves the stored order in place.
        val current = pending?.takeIf { it.id == orderId } ?: return null
        // Cleared on a match, so a second consume for the same id returns null.
        pending = null
        return current
    }
}

/**
 * Builds an accepted [ActiveOrder] from the offer.
 */
internal fun OrderOffer.toActiveOrder(): ActiveOrder = ActiveOrder(
    id = id,
    type = type,
    status = OrderStatus.Accepted,
    pickup = pickup,
    destination = destination,
    tripDistance = tripDistance,
    tripDuration = tripDuration,
    price = price,
    scheduledAtEpochMs = scheduledAtEpochMs,
    tripDistanceMeters = tripDistanceMeters,
    tripDurationSeconds = tripDurationSeconds,
    routeIsApproximate = routeIsApproximate,
)
