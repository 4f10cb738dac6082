/*
 * Wraps the Material text composable so text defaults to the theme's body style and primary text
 * colour.
 */
package com.aspan.ui.components.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import com.aspan.ui.theme.AspanTheme

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = AspanTheme.typography.body,
    color: Color = AspanTheme.colors.primaryText,
) {
    androidx.compose.material3.Text(text = text, modifier = modifier, color = color, style = style)
}
