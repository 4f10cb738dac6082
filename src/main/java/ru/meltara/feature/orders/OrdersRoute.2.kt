package ru.meltara.feature.orders

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

@Serializable
sealed interface OrdersRoute : NavKey {

    @Serializable
    data object Available : OrdersRoute

    @Serializable
    data class Details(val orderId: String) : OrdersRoute

    @Serializable
    data object MyOrders : OrdersRoute

    @Serializable
    data class UpcomingDetails(val orderId: String) : OrdersRoute

    @Serializable
    data class Active(val orderId: String) : OrdersRoute

    @Serializable
    data class Completion(val orderId: String, val price: String) : OrdersRoute

    @Serializable
    data class HistoryDetails(val orderId: String) : OrdersRoute
}
