package ru.meltara.feature.orders.myorders

import com.aspan.ui.components.feedback.ButtonUnavailable

/**
 * Relays an unavailable-button reason to the view model unchanged.
 */
internal class MyOrdersUnavailableHandler(
    private val viewModel: MyOrdersViewModel,
) : (ButtonUnavailable) -> Unit {
    override fun invoke(reason: ButtonUnavailable) {
        viewModel.onUnavailable(reason)
    }
}
