/*
 * Holds two small notices for order screens. The first is a pill marking a route as approximate,
 * in warning colours. The second is a banner, in info colours, saying whether a booked order is
 * still waiting for dispatch or which status it has reached. Both tint their background with their
 * theme colour at 0.12 alpha and draw their text in a full-strength colour.
 */
package ru.meltara.feature.orders.myorders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.aspan.ui.UiRes
import com.aspan.ui.components.text.Text
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.job.activeOrderStatusTitleRes
import com.aspan.ui.my_orders_dispatch_waiting
import com.aspan.ui.route_approximate_hint
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType

/** A small pill saying the drawn route is only approximate. */
@Composable
fun ApproximateRouteBadge() {
    // The shape is clipped before the background is drawn, so the tint fills only the rounded
    // pill. Padding comes after the background, so the tint covers the padding too.
    Text(
        text = stringResource(UiRes.string.route_approximate_hint),
        modifier = Modifier
            .clip(RoundedCornerShape(AspanTheme.radius.xl))
            .background(AspanTheme.colors.warning.copy(alpha = 0.12f))
            .padding(horizontal = AspanTheme.spacing.sm, vertical = AspanTheme.spacing.xs),
        style = AspanTheme.typography.caption,
        color = AspanTheme.colors.warning,
    )
}

/**
 * Where a booked order stands: waiting for its dispatch time while [activeStatus] is null,
 * otherwise the status it reached.
 */
@Composable
fun DispatchStatusBanner(activeStatus: OrderStatus? = null) {
    // A null status picks the waiting text. Any other status takes its title from
    // `activeOrderStatusTitleRes`, with `OrderType.Unspecified` as the type, because the banner
    // receives only a status.
    val text = if (activeStatus == null) {
        stringResource(UiRes.string.my_orders_dispatch_waiting)
    } else {
        stringResource(activeOrderStatusTitleRes(OrderType.Unspecified, activeStatus))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AspanTheme.radius.md))
            .background(AspanTheme.colors.info.copy(alpha = 0.12f))
            .padding(AspanTheme.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so accessibility services skip it and the text
        // beside it carries the message.
        Icon(AspanIcons.info, contentDescription = null, tint = AspanTheme.colors.info, modifier = Modifier.size(18.dp))
        Text(text, style = AspanTheme.typography.bodySmall, color = AspanTheme.colors.primaryText)
    }
}
