/*
 * Click callback that, when invoked, sends the captured order's id to the view model's
 * onCancelScheduled.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.DriverOrder

internal class MyOrdersCancelScheduledClick(
    private val viewModel: MyOrdersViewModel,
    private val order: DriverOrder,
) : () -> Unit {
    override fun invoke() {
        viewModel.onCancelScheduled(order.id)
    }
}
