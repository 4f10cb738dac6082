/*
 * Draws one offer as a card whose every action goes to AvailableOrdersViewModel. Tapping the card
 * calls onDetails, the buttons call onReject and onAccept, and both buttons get onUnavailable.
 * Button state comes from the shared feed state, not from the offer. busy is true when any accept
 * or reject id is set, and the buttons are enabled only when nothing is busy and the driver is
 * online. Each button spins only when its id matches this offer. The dispatch line and the trip
 * length line depend on the offer's schedule and text fields.
 */
package ru.meltara.feature.orders.available

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.text.Text
import com.aspan.ui.order.OrderPriceText
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.order.formatJobDispatchAt
import com.aspan.ui.order.rememberNowEpochMs
import com.aspan.ui.orders_accept
import com.aspan.ui.orders_accept_scheduled
import com.aspan.ui.orders_dispatch_now
import com.aspan.ui.orders_reject
import com.aspan.ui.theme.AspanMotion
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.OrderOffer
import ru.meltara.feature.orders.toUi

/**
 * One offer of the feed: type, price, when, the route and its length, with reject and accept.
 * Tapping the card opens the details. While any accept or reject runs, both buttons of every card
 * are unavailable, and the running one spins.
 */
@Composable
internal fun AvailableOrdersListItem(
    order: OrderOffer,
    uiState: AvailableOrdersUiState,
    viewModel: AvailableOrdersViewModel,
    motion: AspanMotion,
) {
    // Busy is feed-wide: while offer "42" is being accepted, busy is true on every card, so every
    // button is disabled and only card 42's accept spins.
    val busy = uiState.acceptingOrderId != null || uiState.rejectingOrderId != null
    val colors = AspanTheme.colors
    BaseCard(
        Modifier
            .fillMaxWidth()
            .animateContentSize(tween(motion.mediumMs, easing = motion.easing))
            .clickable { viewModel.onDetails(order.id) },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                OrderTypeBadge(order.type.toUi())
                OrderPriceText(order.price)
            }
            // The offer's scheduled time and nowMs are passed to formatJobDispatchAt for scheduled
            // offers; other offers show the fixed dispatch-now string.
            val nowMs = rememberNowEpochMs(order.scheduledAtEpochMs)
            Text(
                text = if (order.isScheduled) formatJobDispatchAt(order.scheduledAtEpochMs, nowMs) else stringResource(UiRes.string.orders_dispatch_now),
                style = AspanTheme.typography.bodySmall,
                color = colors.secondaryText,
            )
            Text(order.pickup, style = AspanTheme.typography.body, color = colors.primaryText)
            Text("→ ${order.destination}", style = AspanTheme.typography.body, color = colors.primaryText)
            // Blank parts are dropped before joining: "12 km" and "20 min" give "12 km · 20 min",
            // "12 km" and "" give "12 km", and two blanks give "" so the line is hidden.
            val meta = listOf(order.tripDistance, order.tripDuration).filter { it.isNotBlank() }.joinToString(" · ")
            if (meta.isNotEmpty()) Text(meta, style = AspanTheme.typography.caption, color = colors.tertiaryText)
            Row(horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
                SecondaryButton(
                    text = stringResource(UiRes.string.orders_reject),
                    onClick = { viewModel.onReject(order.id) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy && uiState.online,
                    loading = uiState.rejectingOrderId == order.id,
                    onUnavailable = viewModel::onUnavailable,
                )
                PrimaryButton(
                    text = stringResource(if (order.isScheduled) UiRes.string.orders_accept_scheduled else UiRes.string.orders_accept),
                    onClick = { viewModel.onAccept(order.id) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy && uiState.online,
                    loading = uiState.acceptingOrderId == order.id,
                    onUnavailable = viewModel::onUnavailable,
                )
            }
        }
    }
}
