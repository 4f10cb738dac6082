package ru.meltara.feature.orders.details

import ru.meltara.feature.orders.OrdersCoordinator

/**
 * Input model for order details.
 */
data class OrderDetailsInputModel(
    val orderId: String,
    val coordinator: OrdersCoordinator,
)
