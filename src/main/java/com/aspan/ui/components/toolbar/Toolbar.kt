/*
 * Provides top-bar pieces: a 40 dp round icon button on the surface colour; two buttons built on
 * it, a notification bell with a badge and a back button; and a large page header. The bell and
 * back buttons take their accessibility text from string resources.
 */
package com.aspan.ui.components.toolbar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.aspan.ui.UiRes
import com.aspan.ui.back
import com.aspan.ui.components.text.Text
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.more_notifications
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource

/** How a collapsing screen shows its title: large and shrinking on scroll, or always small. */
enum class CollapsingTitleMode { Expanding, Collapsed }

/** A round icon button for top bars. */
@Composable
fun TopBarCircleIconButton(icon: ImageVector, contentDescription: String, onClick: () -> Unit, enabled: Boolean = true) {
    // The whole 40 dp circle is the touch target. When disabled it ignores taps and the 22 dp icon
    // switches to the disabled tint.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(AspanTheme.colors.surface)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            contentDescription = contentDescription,
            tint = if (enabled) AspanTheme.colors.primaryText else AspanTheme.colors.disabled,
            modifier = Modifier.size(22.dp),
        )
    }
}

/** The notifications bell with the unread count as a badge (none at zero, "99+" above 99). */
@Composable
fun NotificationBellButton(unreadCount: Int, onClick: () -> Unit) {
    // A count of zero or below shows no badge; 7 shows "7" and 150 shows "99+".
    BadgedBox(
        badge = {
            if (unreadCount > 0) Badge(containerColor = AspanTheme.colors.error) { Text(if (unreadCount > 99) "99+" else "$unreadCount", style = AspanTheme.typography.caption, color = AspanTheme.colors.surface) }
        },
    ) {
        TopBarCircleIconButton(AspanIcons.bell, stringResource(UiRes.string.more_notifications), onClick)
    }
}

@Composable
internal fun BackButton(onBack: () -> Unit) =
    TopBarCircleIconButton(AspanIcons.back, stringResource(UiRes.string.back), onBack)

/** A large page title with an optional back button above it and supporting text below. */
@Composable
fun LargeTopBar(title: String, onBack: (() -> Unit)? = null, supportingText: String? = null) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = AspanTheme.spacing.md),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
    ) {
        // Without onBack no button is drawn, so the title moves to the top of the column.
        if (onBack != null) BackButton(onBack)
        Text(title, style = AspanTheme.typography.title)
        if (supportingText != null) Text(supportingText, color = AspanTheme.colors.secondaryText)
    }
}
