/*
 * Callback that hands the tapped history order, as a whole object, to onHistoryOrder.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.DriverOrder

internal class MyOrdersHistoryOrderClick(
    private val viewModel: MyOrdersViewModel,
) : (DriverOrder) -> Unit {
    override fun invoke(order: DriverOrder) {
        viewModel.onHistoryOrder(order)
    }
}
