/*
 * Groups the driver's active orders with upcoming assigned orders as one loaded content value.
 */
package ru.meltara.feature.orders.myorders

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.DriverOrder

internal data class MyOrdersAssignedContent(
    val currentOrders: List<ActiveOrder>,
    val upcoming: List<DriverOrder>,
)
