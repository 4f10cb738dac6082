/*
 * Draws a one-row notice that the route is approximate: an info icon in the warning colour and a
 * hint string, on a rounded background of the warning colour at 12% alpha. The caller's modifier
 * comes first, so its size and placement apply outside the clip and the inner padding; the active
 * order body passes full width.
 */
package ru.meltara.feature.orders.details

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import com.aspan.ui.route_approximate_hint
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource

/** Says that the route drawn on the map only joins the ends and is not a road route. */
@Composable
fun ApproximateRouteNotice(modifier: Modifier = Modifier) {
    val colors = AspanTheme.colors
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(AspanTheme.radius.md))
            .background(colors.warning.copy(alpha = 0.12f))
            .padding(AspanTheme.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the hint text beside it carries the meaning for
        // screen readers.
        Icon(AspanIcons.info, contentDescription = null, tint = colors.warning, modifier = Modifier.size(18.dp))
        Text(stringResource(UiRes.string.route_approximate_hint), style = AspanTheme.typography.bodySmall, color = colors.primaryText)
    }
}
