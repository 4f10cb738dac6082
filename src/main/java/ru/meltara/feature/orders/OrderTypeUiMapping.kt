/*
 * Maps each domain OrderType one-to-one onto OrderTypeUi, with Unspecified becoming Unknown; the
 * exhaustive when must be updated for any new type.
 */
package ru.meltara.feature.orders

import com.aspan.ui.order.OrderTypeUi
import ru.meltara.domain.model.OrderType

fun OrderType.toUi(): OrderTypeUi = when (this) {
    OrderType.Taxi -> OrderTypeUi.Taxi
    OrderType.Package -> OrderTypeUi.Package
    OrderType.Delivery -> OrderTypeUi.Delivery
    OrderType.Unspecified -> OrderTypeUi.Unknown
}
