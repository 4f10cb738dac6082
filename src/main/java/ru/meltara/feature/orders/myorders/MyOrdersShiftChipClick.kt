/*
 * Click action for the shift chip that only calls the view model's onShiftChipClick.
 */
package ru.meltara.feature.orders.myorders

internal class MyOrdersShiftChipClick(
    private val viewModel: MyOrdersViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onShiftChipClick()
    }
}
