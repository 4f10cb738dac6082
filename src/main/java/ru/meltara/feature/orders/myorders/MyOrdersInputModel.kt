/*
 * Holds what the host supplies to the my-orders screen; the unread count defaults to zero and the
 * callback does nothing.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.feature.orders.OrdersCoordinator

data class MyOrdersInputModel(
    val coordinator: OrdersCoordinator,
    /** Число непрочитанных уведомлений. */
    val unreadNotifications: Int = 0,
    val onOpenNotifications: () -> Unit = {},
)
