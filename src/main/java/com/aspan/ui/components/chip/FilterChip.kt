/*
 * Draws a pill-shaped, selectable text chip that fills with the brand color when selected and
 * shows only a border when not.
 */
package com.aspan.ui.components.chip

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

@Composable
fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit, enabled: Boolean = true) {
    val colors = AspanTheme.colors
    val shape = RoundedCornerShape(AspanTheme.radius.xl)
    // The modifiers go straight onto Text, so the chip is the text plus its padding. selectable
    // with Role.Tab reports the selected state to accessibility, and padding after it puts the
    // whole pill inside the touch area.
    Text(
        text = text,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) colors.brand else Color.Transparent)
            .border(1.dp, if (selected) colors.brand else colors.border, shape)
            .selectable(selected, enabled = enabled, role = Role.Tab, onClick = onClick)
            .padding(horizontal = AspanTheme.spacing.md, vertical = AspanTheme.spacing.sm),
        style = AspanTheme.typography.bodySmall,
        color = when {
            // Disabled takes priority over selected for the text color. A disabled chip that is
            // selected keeps its brand fill and border but shows disabled text.
            !enabled -> colors.disabled
            selected -> colors.onBrand
            else -> colors.primaryText
        },
    )
}
