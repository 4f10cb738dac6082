/*
 * Shows a warning-type dialog asking the driver to allow notifications, with localized title,
 * message and button texts. Confirm is wired to onOpenSettings and dismiss to onDismiss.
 * Visibility comes only from the visible parameter, so the caller owns that state and must reset
 * it to hide the dialog.
 */
package ru.meltara.feature.orders

import androidx.compose.runtime.Composable
import com.aspan.ui.UiRes
import com.aspan.ui.cancel
import com.aspan.ui.components.dialog.AspanDialog
import com.aspan.ui.components.dialog.DialogType
import com.aspan.ui.orders_notifications_open_settings
import com.aspan.ui.orders_notifications_required_message
import com.aspan.ui.orders_notifications_required_title
import org.jetbrains.compose.resources.stringResource

@Composable
fun NotificationPermissionDialog(
    visible: Boolean,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    AspanDialog(
        visible = visible,
        title = stringResource(UiRes.string.orders_notifications_required_title),
        message = stringResource(UiRes.string.orders_notifications_required_message),
        confirmText = stringResource(UiRes.string.orders_notifications_open_settings),
        dismissText = stringResource(UiRes.string.cancel),
        type = DialogType.Warning,
        onConfirm = onOpenSettings,
        onDismiss = onDismiss,
    )
}
