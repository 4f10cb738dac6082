/*
 * Defines the serializable navigation keys of the orders feature, registers them for polymorphic
 * NavKey serialization, and decides which of them hide the bottom bar. Routes tied to an order
 * identify it only by its String id, and Completion also carries the final price as a String.
 */
package ru.meltara.feature.orders

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.Serializable

/**
 * Every OrdersRoute subtype must be registered here, because kotlinx polymorphic serialization
 * fails with a SerializationException for an unregistered NavKey subclass.
 */
fun ordersSerializersModule(): SerializersModule = SerializersModule {
    polymorphic(baseClass = NavKey::class) {
        subclass(OrdersRoute.MyOrders::class, OrdersRoute.MyOrders.serializer())
        subclass(OrdersRoute.Available::class, OrdersRoute.Available.serializer())
        subclass(OrdersRoute.Details::class, OrdersRoute.Details.serializer())
        subclass(OrdersRoute.Active::class, OrdersRoute.Active.serializer())
        subclass(OrdersRoute.Completion::class, OrdersRoute.Completion.serializer())
        subclass(OrdersRoute.HistoryDetails::class, OrdersRoute.HistoryDetails.serializer())
        subclass(OrdersRoute.UpcomingDetails::class, OrdersRoute.UpcomingDetails.serializer())
    }
}

/**
 * Скрывает ли маршрут нижнюю панель: её показывают только [OrdersRoute.MyOrders] и
 * [OrdersRoute.Available], остальные маршруты её скрывают.
 */
fun OrdersRoute.hidesBottomBar(): Boolean = when (this) {
    // Списки заказов показывают нижнюю панель.
    OrdersRoute.MyOrders, OrdersRoute.Available -> false
    // Everything else hides it.
    is OrdersRoute.Details,
    is OrdersRoute.Active,
    is OrdersRoute.Completion,
    is OrdersRoute.HistoryDetails,
    is OrdersRoute.UpcomingDetails,
    -> true
}

/**
 * Sealed, so the when in hidesBottomBar stays exhaustive; a new route needs a branch there and a
 * subclass entry in ordersSerializersModule.
 */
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
