/*
 * Click callback that opens an active order by passing only its id to onOpenOrder.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.ActiveOrder

internal class MyOrdersOpenOrderClick(
    private val viewModel: MyOrdersViewModel,
    private val order: ActiveOrder,
) : () -> Unit {
    override fun invoke() {
        viewModel.onOpenOrder(order.id)
    }
}
