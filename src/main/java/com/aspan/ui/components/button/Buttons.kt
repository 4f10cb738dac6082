/*
 * Provides three button variants that differ only in colors and border, and all of them go through
 * one private AspanButton. That shared button never turns its click handler off. Instead, it sends
 * taps made while loading or disabled to onUnavailable, checking loading first, and it marks
 * itself disabled for accessibility. Each variant picks its container, content and border colors
 * from the theme based on enabled and loading.
 */
package com.aspan.ui.components.button

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

/**
 * Muted draws the label in the secondary text color and Destructive in the error color. Both
 * switch to the disabled color when the button is off and not loading.
 */
enum class TertiaryTone { Muted, Destructive }

@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onUnavailable: (ButtonUnavailable) -> Unit = {},
) {
    val colors = AspanTheme.colors
    val active = enabled && !loading
    // active || loading reduces to enabled || loading, so a loading button keeps its brand fill
    // even when enabled is false. Only a disabled button that is not loading turns grey.
    AspanButton(
        text, onClick, modifier, enabled, loading, onUnavailable,
        container = if (active || loading) colors.brand else colors.disabled,
        content = colors.onBrand,
        border = null,
    )
}

@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    leadingIcon: ImageVector? = null,
    onUnavailable: (ButtonUnavailable) -> Unit = {},
) {
    // The surface fill and border stay the same in every state. Only the label and icon color
    // change, to the disabled color when the button is neither enabled nor loading.
    val colors = AspanTheme.colors
    AspanButton(
        text, onClick, modifier, enabled, loading, onUnavailable,
        container = colors.surface,
        content = if (enabled || loading) colors.primaryText else colors.disabled,
        border = colors.border,
        leadingIcon = leadingIcon,
    )
}

@Composable
fun TertiaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    tone: TertiaryTone = TertiaryTone.Muted,
    onUnavailable: (ButtonUnavailable) -> Unit = {},
) {
    val colors = AspanTheme.colors
    // The disabled check comes first, but it requires !loading. So a loading destructive button
    // keeps the error color, while an idle disabled one turns grey.
    val content = when {
        !enabled && !loading -> colors.disabled
        tone == TertiaryTone.Destructive -> colors.error
        else -> colors.secondaryText
    }
    // With a transparent container and no border, only the label is visible.
    AspanButton(text, onClick, modifier, enabled, loading, onUnavailable, Color.Transparent, content, null)
}

/**
 * A button that stays tappable while disabled or loading: such a tap goes to [onUnavailable]
 * with the reason instead of [onClick]. Loading keeps the label (hidden) under a spinner.
 */
@Composable
private fun AspanButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    loading: Boolean,
    onUnavailable: (ButtonUnavailable) -> Unit,
    container: Color,
    content: Color,
    border: Color?,
    leadingIcon: ImageVector? = null,
) {
    val shape = RoundedCornerShape(AspanTheme.radius.lg)
    // The clickable is never disabled, so onUnavailable can fire in any state. Only the semantics
    // disabled flag tells accessibility services the button is off. Padding is applied after the
    // clickable, so the whole padded area takes taps, and the 52dp minimum height applies to that
    // full area.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = 52.dp)
            .clip(shape)
            .background(container)
            .then(if (border != null) Modifier.border(1.dp, border, shape) else Modifier)
            .clickable(role = Role.Button) {
                // Loading wins over disabled, so a tap on a button that is both loading and
                // disabled reports Loading.
                when {
                    loading -> onUnavailable(ButtonUnavailable.Loading)
                    !enabled -> onUnavailable(ButtonUnavailable.Disabled)
                    else -> onClick()
                }
            }
            .semantics { if (!enabled || loading) disabled() }
            .padding(horizontal = AspanTheme.spacing.md, vertical = AspanTheme.spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        // Alpha 0 hides the label but keeps its layout, so the button keeps its width while the
        // spinner shows.
        Row(
            modifier = Modifier.alpha(if (loading) 0f else 1f),
            horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) Icon(leadingIcon, contentDescription = null, tint = content, modifier = Modifier.size(20.dp))
            Text(text, style = AspanTheme.typography.subtitle.copy(fontWeight = FontWeight.SemiBold), color = content)
        }
        // The spinner uses the content color, so it contrasts with whichever container the variant
        // draws.
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = content, strokeWidth = 2.dp)
    }
}
