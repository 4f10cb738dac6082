package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.DriverOrder

/** In-memory хендофф назначенного заказа для экрана деталей: отдаётся один раз и только по совпадающему id. */
object PendingUpcomingOrderStore {
    private var pending: DriverOrder? = null

    /**
     * Overwrites any order not yet consumed.
     */
    fun put(order: DriverOrder) { pending = order }

    /**
     * A different id leaves the order stored. A match clears it, so a repeat call returns null.
     */
    fun consume(orderId: String): DriverOrder? =
        pending?.takeIf { it.id == orderId }?.also { pending = null }
}
