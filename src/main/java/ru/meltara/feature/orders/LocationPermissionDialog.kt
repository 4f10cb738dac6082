/*
 * Maps the given location problem to a title and message, then shows a two-button warning dialog.
 * Confirm calls `onOpenSettings` and dismiss calls `onDismiss`. The dialog is always composed, and
 * only `visible` changes with `dialog`. Deciding which settings screen to open is left to the
 * caller's `onOpenSettings`.
 */
package ru.meltara.feature.orders

import androidx.compose.runtime.Composable
import com.aspan.ui.UiRes
import com.aspan.ui.cancel
import com.aspan.ui.components.dialog.AspanDialog
import com.aspan.ui.components.dialog.DialogType
import com.aspan.ui.orders_location_permission_message
import com.aspan.ui.orders_location_permission_open_settings
import com.aspan.ui.orders_location_permission_title
import com.aspan.ui.orders_location_restricted_message
import com.aspan.ui.orders_location_restricted_title
import com.aspan.ui.orders_location_services_message
import com.aspan.ui.orders_location_services_title
import org.jetbrains.compose.resources.stringResource

/**
 * Диалог о недоступной геолокации, текст подбирается под причину [dialog]: локация выключена,
 * приложению не выдали разрешение, или ограничение вышестоящего уровня. Скрыт, когда [dialog]
 * равен null.
 *
 * Двухкнопочный: «Открыть настройки» / «Отмена».
 */
@Composable
public fun LocationPermissionDialog(
    dialog: LocationGateDialog?,
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A null `dialog` hides the dialog. Any non-null value shows it, whichever reason it carries.
    val visible = dialog != null
    val title =
        when (dialog) {
            LocationGateDialog.EnableServices -> stringResource(UiRes.string.orders_location_services_title)
            LocationGateDialog.Restricted -> stringResource(UiRes.string.orders_location_restricted_title)
            // Null falls back to the permission title, so the title stays a non-null string while
            // the dialog is hidden.
            LocationGateDialog.AppPermissionDenied, null ->
                stringResource(UiRes.string.orders_location_permission_title)
        }
    val message =
        when (dialog) {
            LocationGateDialog.EnableServices -> stringResource(UiRes.string.orders_location_services_message)
            LocationGateDialog.Restricted -> stringResource(UiRes.string.orders_location_restricted_message)
            // Same fallback as the title, so a hidden dialog still receives valid text.
            LocationGateDialog.AppPermissionDenied, null ->
                stringResource(UiRes.string.orders_location_permission_message)
        }
    // The confirm label is the same "open settings" text for all three reasons. Only the title and
    // message differ.
    AspanDialog(
        visible = visible,
        title = title,
        message = message,
        onDismiss = onDismiss,
        onConfirm = onOpenSettings,
        confirmText = stringResource(UiRes.string.orders_location_permission_open_settings),
        dismissText = stringResource(UiRes.string.cancel),
        type = DialogType.Warning,
    )
}
