/*
 * Draws a row of equal-width text segments on the border colour, inset by 2 dp so that the
 * selected segment's surface-coloured pill has a rim around it. Each segment is a selectable tab
 * that reports its index through onSelect. The caller owns selectedIndex; an index outside the
 * list leaves no segment selected.
 */
package com.aspan.ui.components.tabs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

/** Equal-width segments; the selected one is raised on the surface colour. */
@Composable
fun SegmentedControl(items: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val colors = AspanTheme.colors
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AspanTheme.radius.md))
            .background(colors.border)
            .padding(2.dp),
    ) {
        items.forEachIndexed { index, label ->
            val selected = index == selectedIndex
            // selectable comes before padding, so the padded area is part of the touch target.
            // Tapping the segment that is already selected still calls onSelect.
            Text(
                text = label,
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(AspanTheme.radius.md))
                    .background(if (selected) colors.surface else Color.Transparent)
                    .selectable(selected, role = Role.Tab) { onSelect(index) }
                    .padding(vertical = AspanTheme.spacing.sm),
                style = AspanTheme.typography.bodySmall.copy(textAlign = TextAlign.Center),
                color = if (selected) colors.primaryText else colors.secondaryText,
            )
        }
    }
}
