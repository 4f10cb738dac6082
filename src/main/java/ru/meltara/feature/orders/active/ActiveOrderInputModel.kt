/*
 * Bundles the order id with the coordinator that handles active-order outcomes.
 */
package ru.meltara.feature.orders.active

import ru.meltara.feature.orders.OrdersCoordinator

data class ActiveOrderInputModel(
    val orderId: String,
    val coordinator: OrdersCoordinator,
)
