package ru.meltara.feature.orders.available

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.OrderOffer

/** Убирает заказ с указанным id из списка; пустой список переводит экран в Empty. */
internal fun AvailableOrdersUiState.removeOrder(orderId: String): AvailableOrdersUiState {
    // Any state other than Content gives an empty list, so removing an order from Loading or Error
    // also ends in Empty.
    val remainingOrders = (screenState as? ContentState.Content)
        ?.data
        ?.filterNot { order -> order.id == orderId }
        .orEmpty()
    return copy(
        screenState = if (remainingOrders.isEmpty()) {
            ContentState.Empty
        } else {
            ContentState.Content(remainingOrders)
        },
    )
}
