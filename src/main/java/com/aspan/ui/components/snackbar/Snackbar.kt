/*
 * Defines how the app's snackbars look. AspanSnackbarVisuals carries a message and a SnackbarType
 * through SnackbarHostState, and AspanSnackbar maps that type to a container colour when the host
 * draws it. Every message is short-lived and has neither an action nor a dismiss button.
 */
package com.aspan.ui.components.snackbar

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

enum class SnackbarType { Success, Info, Warning, Error }

internal class AspanSnackbarVisuals(override val message: String, val type: SnackbarType) : SnackbarVisuals {
    override val actionLabel: String? get() = null
    override val withDismissAction: Boolean get() = false
    override val duration: SnackbarDuration get() = SnackbarDuration.Short
}

@Composable
internal fun AspanSnackbar(data: SnackbarData) {
    val colors = AspanTheme.colors
    // Visuals posted by other code, which carry no type, fall back to Info.
    val type = (data.visuals as? AspanSnackbarVisuals)?.type ?: SnackbarType.Info
    val container = when (type) {
        SnackbarType.Success -> colors.success
        SnackbarType.Info -> colors.onSurface
        SnackbarType.Warning -> colors.warning
        SnackbarType.Error -> colors.error
    }
    Snackbar(
        modifier = Modifier.padding(AspanTheme.spacing.md),
        containerColor = container,
        shape = androidx.compose.foundation.shape.RoundedCornerShape(AspanTheme.radius.md),
    ) {
        // Info is drawn on the onSurface colour, so its text uses the surface colour; the coloured
        // types use white text.
        Text(data.visuals.message, style = AspanTheme.typography.body, color = if (type == SnackbarType.Info) colors.surface else Color.White)
    }
}
