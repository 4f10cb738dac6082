/*
 * Adds read-only helpers over the screen state: one narrows the loaded offers by the active filter
 * in memory, and the other groups the states that keep content.
 */
@file:JvmName("AvailableOrdersUiStateKt")

package ru.meltara.feature.orders.available

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.OrderType

/** Список заказов с учётом фильтра (без сетевого вызова). */
fun AvailableOrdersUiState.filteredOrders(): List<OrderOffer> {
    // Any state other than Content, such as Loading, yields an empty list, so filtering is safe
    // before data arrives.
    val orders = (screenState as? ContentState.Content)?.data ?: emptyList<OrderOffer>()
    // All returns the list as is, and the other branches keep matching types; for example, three
    // offers with one Taxi give one item for Taxi.
    return when (filter) {
        AvailableOrderFilter.All      -> orders
        AvailableOrderFilter.Taxi     -> orders.filter { it.type == OrderType.Taxi }
        AvailableOrderFilter.Package  -> orders.filter { it.type == OrderType.Package }
        AvailableOrderFilter.Delivery -> orders.filter { it.type == OrderType.Delivery }
    }
}

/**
 * true для состояний [ContentState.Content], [ContentState.Empty] и [ContentState.Offline].
 */
fun ContentState<List<OrderOffer>>.keepsContent(): Boolean =
    this is ContentState.Content || this is ContentState.Empty || this is ContentState.Offline
