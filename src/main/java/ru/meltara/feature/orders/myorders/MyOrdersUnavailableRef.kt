package ru.meltara.feature.orders.myorders

import com.aspan.ui.components.feedback.ButtonUnavailable

/**
 * Relays an unavailable-button message to the view model unchanged.
 */
internal class MyOrdersUnavailableRef(
    private val viewModel: MyOrdersViewModel,
) : (ButtonUnavailable) -> Unit {
    override fun invoke(message: ButtonUnavailable) {
        viewModel.onUnavailable(message)
    }
}
