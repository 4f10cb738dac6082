package ru.meltara.feature.orders.available

import ru.meltara.feature.orders.OrdersCoordinator

/**
 * Inputs for the `available_orders` surface.
 */
data class AvailableOrdersInputModel(
    val coordinator: OrdersCoordinator,
    val unreadNotifications: Int = 0,
    val onOpenNotifications: () -> Unit = {},
)
