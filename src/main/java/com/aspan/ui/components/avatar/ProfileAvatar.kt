/*
 * Draws a circular avatar from raw image bytes, or a camera icon when there are no bytes, with an
 * optional spinner drawn over either. The whole circle is a single clickable button, and its
 * accessibility description comes from the caller.
 */
package com.aspan.ui.components.avatar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.media.MediaBytesImage
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.theme.AspanTheme

/**
 * There is only one size. The avatar's diameter comes from it, and so does the fallback icon, at a
 * third of that diameter.
 */
enum class AvatarSize(val size: Dp) { Profile(96.dp) }

/** A round photo, or a camera prompt without one; taps go to [onClick] (also while loading). */
@Composable
fun ProfileAvatar(
    photoBytes: ByteArray?,
    contentDescription: String,
    onClick: () -> Unit,
    size: AvatarSize = AvatarSize.Profile,
    loading: Boolean = false,
    enabled: Boolean = true,
) {
    // Clipping comes before background and clickable, which keeps the fill and the ripple inside
    // the circle. The semantics block sets the caller's description on the box itself, because the
    // inner icon has none. The clickable is enabled by the expression enabled || loading, so it is
    // off only when the avatar is both disabled and not loading.
    Box(
        modifier = Modifier
            .size(size.size)
            .clip(CircleShape)
            .background(AspanTheme.colors.border)
            .clickable(enabled = enabled || loading, role = Role.Button, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        if (photoBytes != null) {
            MediaBytesImage(photoBytes, Modifier.fillMaxSize(), CircleShape)
        } else {
            // The icon is a third of the diameter: 96dp gives 32dp.
            Icon(AspanIcons.camera, contentDescription = null, tint = AspanTheme.colors.secondaryText, modifier = Modifier.size(size.size / 3))
        }
        // It is drawn last, so the spinner sits on top of the photo or the icon and is centered by
        // the box.
        if (loading) CircularProgressIndicator(color = AspanTheme.colors.brand)
    }
}
