/*
 * Draws a two-stop route card. One themed card holds the pickup row, then the drop-off row, then
 * any extra content, spaced evenly. Each row places a dot column beside a text column. The pickup
 * row's dot column can extend into a vertical line down to the bottom of that row, which leads the
 * eye to the drop-off dot below it. Pickup uses the brand color and drop-off uses the success
 * color.
 */
package com.aspan.ui.address

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

/**
 * The pickup and drop-off addresses, each with its title and optional comment, joined by a
 * connector line when [showConnector]; [extraContent] goes under them (e.g. distance and time).
 */
@Composable
fun AddressRouteCard(
    pickupTitle: String,
    pickupAddress: String,
    dropoffTitle: String,
    dropoffAddress: String,
    modifier: Modifier = Modifier,
    pickupComment: String? = null,
    dropoffComment: String? = null,
    showConnector: Boolean = true,
    extraContent: (@Composable () -> Unit)? = null,
) {
    val colors = AspanTheme.colors
    BaseCard(modifier) {
        Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
            // The pickup row is the only row that can draw the line, and it draws it only when
            // showConnector is true.
            AddressRow(pickupTitle, pickupAddress, pickupComment, colors.brand, connectorBelow = showConnector)
            // connectorBelow is always false for the last stop, so the line never runs past the
            // drop-off dot.
            AddressRow(dropoffTitle, dropoffAddress, dropoffComment, colors.success, connectorBelow = false)
            // Extra content is the third child of the spaced column, so it gets the same sm gap as
            // the two rows.
            extraContent?.invoke()
        }
    }
}

@Composable
private fun AddressRow(title: String, address: String, comment: String?, dot: Color, connectorBelow: Boolean) {
    // IntrinsicSize.Min sizes the row to what its children need. That gives fillMaxHeight and the
    // line's weight a bounded height equal to the text column, not whatever maximum the parent
    // allows.
    Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm)) {
        Column(Modifier.fillMaxHeight().padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(dot))
            // weight(1f) takes the height left under the 10dp dot, so the line ends at the bottom
            // of this row's text. It does not cover the spacedBy gap between the rows.
            if (connectorBelow) Box(Modifier.width(2.dp).weight(1f).background(AspanTheme.colors.border))
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = AspanTheme.typography.caption, color = AspanTheme.colors.tertiaryText)
            Text(address, style = AspanTheme.typography.body)
            // isNullOrBlank skips null, empty and whitespace-only comments, and the smart cast
            // makes comment non-null inside the branch.
            if (!comment.isNullOrBlank()) Text(comment, style = AspanTheme.typography.bodySmall, color = AspanTheme.colors.secondaryText)
        }
    }
}
