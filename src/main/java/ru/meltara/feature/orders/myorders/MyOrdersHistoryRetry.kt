/*
 * Retry action that only calls the view model's onHistoryRetry when invoked.
 */
package ru.meltara.feature.orders.myorders

internal class MyOrdersHistoryRetry(
    private val viewModel: MyOrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onHistoryRetry()
    }
}
