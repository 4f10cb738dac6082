/*
 * Draws a centered placeholder column with an icon, a message, an optional description and an
 * optional secondary action button.
 */
package com.aspan.ui.components.empty

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

/** An icon, a message, an optional description and an optional action button. */
@Composable
fun EmptyState(
    icon: ImageVector,
    message: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier.padding(AspanTheme.spacing.lg),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon has no content description, so the message alone carries the meaning for
        // accessibility.
        Icon(icon, contentDescription = null, tint = AspanTheme.colors.tertiaryText, modifier = Modifier.size(48.dp))
        Text(message, style = AspanTheme.typography.subtitle.copy(textAlign = TextAlign.Center))
        // The description shows whenever it is non-null, including when it is empty.
        if (description != null) {
            Text(description, style = AspanTheme.typography.body.copy(textAlign = TextAlign.Center), color = AspanTheme.colors.secondaryText)
        }
        // The button needs both text and a callback; either one alone shows nothing.
        if (actionText != null && onAction != null) {
            // The top padding adds to the column's sm spacing, so the button sits further from the
            // text above it than the text lines sit from each other.
            SecondaryButton(text = actionText, onClick = onAction, modifier = Modifier.padding(top = AspanTheme.spacing.sm))
        }
    }
}
