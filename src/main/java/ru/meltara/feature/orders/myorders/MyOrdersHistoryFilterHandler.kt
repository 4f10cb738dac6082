/*
 * Filter callback that forwards each chosen history filter unchanged to the view model's
 * onHistoryFilter.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.DriverOrderHistoryFilter

internal class MyOrdersHistoryFilterHandler(
    private val viewModel: MyOrdersViewModel,
) : (DriverOrderHistoryFilter) -> Unit {
    override fun invoke(filter: DriverOrderHistoryFilter) {
        viewModel.onHistoryFilter(filter)
    }
}
