package ru.meltara.feature.orders.completion

import ru.meltara.feature.orders.OrdersCoordinator

/** Входные данные экрана завершения заказа и родительский coordinator. */
data class OrderCompletionInputModel(
    val price: String,
    val coordinator: OrdersCoordinator,
)
