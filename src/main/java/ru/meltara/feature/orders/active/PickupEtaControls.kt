/*
 * Provides small controls for the active order body: a selectable chip, an outlined text button,
 * and the approximate-route notice at full width. Both controls are a Text with a modifier chain
 * that clips, borders and makes it clickable, not a library button. Their shape and border come
 * from AspanTheme, and the chip's colours come from its parameters. Both draw their ripple inside
 * the rounded shape and report the button role to accessibility.
 */
package ru.meltara.feature.orders.active

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme
import ru.meltara.feature.orders.details.ApproximateRouteNotice

/** A rounded chip whose container and content colours follow [selected] and [enabled]. */
@Composable
internal fun AspanChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    selectedContainerColor: Color,
    selectedContentColor: Color,
    unselectedContainerColor: Color,
    unselectedContentColor: Color,
    disabledContentColor: Color,
    textStyle: TextStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clip comes before background and clickable, so the fill and the ripple stay inside the
    // rounded corners; the border uses the same shape.
    val shape = RoundedCornerShape(AspanTheme.radius.xl)
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .background(if (selected) selectedContainerColor else unselectedContainerColor)
            .border(1.dp, if (selected) selectedContentColor else AspanTheme.colors.border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(horizontal = AspanTheme.spacing.sm, vertical = AspanTheme.spacing.sm),
        style = textStyle.copy(textAlign = TextAlign.Center),
        color = when {
            // Disabled wins over selected. For example, selected=true with enabled=false gives the
            // selected container and border but disabledContentColor text.
            !enabled -> disabledContentColor
            selected -> selectedContentColor
            else -> unselectedContentColor
        },
    )
}

/** An outlined text button of the chip row, in the given [textStyle]. */
@Composable
internal fun AspanSecondaryButton(
    text: String,
    enabled: Boolean,
    textStyle: TextStyle,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(AspanTheme.radius.xl)
    // Has no background fill; only the text colour changes between enabled and disabled.
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .border(1.dp, AspanTheme.colors.border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = AspanTheme.spacing.sm, vertical = AspanTheme.spacing.sm),
        style = textStyle.copy(textAlign = TextAlign.Center),
        color = if (enabled) AspanTheme.colors.primaryText else AspanTheme.colors.disabled,
    )
}

/** The approximate-route notice as a list item of the active order body. */
@Composable
internal fun routeApproxNotice() = ApproximateRouteNotice(Modifier.fillMaxWidth())
