/*
 * Draws the app's standard card: a rounded surface with a 1dp border and md inner padding around
 * the caller's content.
 */
package com.aspan.ui.components.card

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.aspan.ui.theme.AspanTheme

@Composable
fun BaseCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(AspanTheme.radius.lg)
    // Clipping comes before background, so the fill follows the rounded corners, and padding comes
    // last, so the content sits inside the border. The content goes into a Box, so several
    // children stack on top of each other rather than line up.
    Box(
        modifier = modifier
            .clip(shape)
            .background(AspanTheme.colors.surface)
            .border(1.dp, AspanTheme.colors.border, shape)
            .padding(AspanTheme.spacing.md),
    ) { content() }
}
