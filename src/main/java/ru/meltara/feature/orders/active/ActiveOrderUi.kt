/*
 * Looks up the string resource for an order's type and status pair and resolves it to a localized
 * status title during composition.
 */
package ru.meltara.feature.orders.active

import androidx.compose.runtime.Composable
import com.aspan.ui.job.activeOrderStatusTitleRes
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType

/**
 * Reads the type and status from the order and passes them to the two-argument overload.
 */
@Composable
fun statusTitle(order: ActiveOrder): String = statusTitle(order.type, order.status)

/**
 * Has to run inside composition because stringResource resolves against the current resources.
 */
@Composable
fun statusTitle(type: OrderType, status: OrderStatus): String =
    stringResource(activeOrderStatusTitleRes(type, status))
