/*
 * Click callback that passes the whole captured order, not just its id, to onOpenUpcoming.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.DriverOrder

internal class MyOrdersOpenUpcomingClick(
    private val viewModel: MyOrdersViewModel,
    private val order: DriverOrder,
) : () -> Unit {
    override fun invoke() {
        viewModel.onOpenUpcoming(order)
    }
}
