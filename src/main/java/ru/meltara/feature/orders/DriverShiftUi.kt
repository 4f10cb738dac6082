/*
 * Compose pieces for the driver's shift switch on the orders screen. Two confirmation dialogs
 * handle going online and going offline. A trailing row holds an optional notification bell, a
 * location-sharing progress chip and the online/offline chip. The caller's ShiftConfirm value
 * picks which dialog is visible, and ShiftActionPhase drives their loading state. Both dialogs
 * share the same dismiss and confirm callbacks, so the caller decides from its own state what
 * confirming means.
 */
package ru.meltara.feature.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.aspan.ui.UiRes
import com.aspan.ui.components.chip.FilterChip
import com.aspan.ui.components.dialog.AspanDialog
import com.aspan.ui.components.dialog.DialogType
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.NotificationBellButton
import com.aspan.ui.orders_go_offline
import com.aspan.ui.orders_go_online
import com.aspan.ui.orders_location_share_progress
import com.aspan.ui.orders_offline
import com.aspan.ui.orders_online
import com.aspan.ui.orders_shift_connecting
import com.aspan.ui.orders_shift_go_offline_message
import com.aspan.ui.orders_shift_go_offline_title
import com.aspan.ui.orders_shift_go_online_message
import com.aspan.ui.orders_shift_go_online_title
import com.aspan.ui.orders_shift_locating
import com.aspan.ui.theme.AspanTheme

import org.jetbrains.compose.resources.stringResource

import ru.meltara.domain.model.LocationShareState

/**
 * Locating and Submitting both count as busy, and busy puts whichever dialog is showing into its
 * loading state.
 */
internal fun ShiftActionPhase.isBusy(): Boolean = this != ShiftActionPhase.Idle

@Composable
internal fun ShiftConfirmDialog(
    confirm: ShiftConfirm?,
    phase: ShiftActionPhase,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val busy = phase.isBusy()
    // Only the go-online dialog reflects the phase in its message. Idle shows the prompt, while
    // Locating and Submitting show progress text. This when covers every phase with no else, so a
    // new phase must be handled here.
    val goOnlineMessage = when (phase) {
        ShiftActionPhase.Idle -> stringResource(UiRes.string.orders_shift_go_online_message)
        ShiftActionPhase.Locating -> stringResource(UiRes.string.orders_shift_locating)
        ShiftActionPhase.Submitting -> stringResource(UiRes.string.orders_shift_connecting)
    }
    // Both dialogs are always composed, and the visible flags let at most one show. A null confirm
    // hides both.
    AspanDialog(
        visible = confirm == ShiftConfirm.GoOnline,
        title = stringResource(UiRes.string.orders_shift_go_online_title),
        message = goOnlineMessage,
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        confirmText = stringResource(UiRes.string.orders_go_online),
        loading = busy,
    )
    // Unlike the go-online dialog, its message stays the same while busy.
    AspanDialog(
        visible = confirm == ShiftConfirm.GoOffline,
        title = stringResource(UiRes.string.orders_shift_go_offline_title),
        message = stringResource(UiRes.string.orders_shift_go_offline_message),
        onDismiss = onDismiss,
        onConfirm = onConfirm,
        type = DialogType.Warning,
        confirmText = stringResource(UiRes.string.orders_go_offline),
        loading = busy,
    )
}

@Composable
internal fun OnlineShiftTrailing(
    online: Boolean,
    locationShare: LocationShareState,
    onChipClick: () -> Unit,
    unreadNotifications: Int = 0,
    onOpenNotifications: (() -> Unit)? = null,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bell appears only when a callback is passed. unreadNotifications defaults to 0.
        if (onOpenNotifications != null) {
            NotificationBellButton(
                unreadCount = unreadNotifications,
                onClick = onOpenNotifications,
            )
        }
        // For example, online with Reconnecting shows the chip, but offline with Starting hides
        // it.
        if (online && locationShare.isSharingInProgress()) {
            LocationShareProgressChip()
        }
        // The label and selected state both follow online. A click only forwards to onChipClick
        // and does not change online here.
        FilterChip(
            text = stringResource(
                if (online) UiRes.string.orders_online else UiRes.string.orders_offline,
            ),
            selected = online,
            onClick = onChipClick,
        )
    }
}

/**
 * Starting and Reconnecting count as in progress, while Idle, Live and Failed do not. The when has
 * no else, so a new state must be classified here.
 */
internal fun LocationShareState.isSharingInProgress(): Boolean = when (this) {
    LocationShareState.Starting,
    LocationShareState.Reconnecting,
    -> true
    LocationShareState.Idle,
    LocationShareState.Live,
    LocationShareState.Failed,
    -> false
}

@Composable
private fun LocationShareProgressChip() {
    val colors = AspanTheme.colors
    val shape = RoundedCornerShape(AspanTheme.radius.xl)
    Row(
        modifier = Modifier
            .clip(shape)
            .background(colors.info.copy(alpha = 0.12f))
            .padding(horizontal = AspanTheme.spacing.sm, vertical = AspanTheme.spacing.sm),
        horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(14.dp),
            color = colors.info,
            strokeWidth = 2.dp,
        )
        Text(
            text = stringResource(UiRes.string.orders_location_share_progress),
            style = AspanTheme.typography.caption,
            color = colors.info,
        )
    }
}
