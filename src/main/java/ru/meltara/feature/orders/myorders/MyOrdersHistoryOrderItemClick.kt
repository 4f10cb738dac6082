/*
 * Zero-argument click that binds one order to the given callback and calls it with that order.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.DriverOrder

internal class MyOrdersHistoryOrderItemClick(
    private val onOrderClick: (DriverOrder) -> Unit,
    private val order: DriverOrder,
) : () -> Unit {
    override fun invoke() {
        onOrderClick(order)
    }
}
