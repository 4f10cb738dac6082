/*
 * Provides two alert dialogs that share one button column: a confirm dialog and a single-choice
 * reason picker with an optional note field. Both render nothing when not visible, and both ignore
 * outside dismiss requests while loading. Their confirm and cancel buttons are stacked together in
 * the confirm slot. The picker keeps no state of its own: the selection, note text and error all
 * come from the caller, and changes go back through callbacks.
 */
package com.aspan.ui.components.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.aspan.ui.UiRes
import com.aspan.ui.cancel
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.button.TertiaryTone
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.textfield.BaseTextField
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.yol_cancel_reason_submit
import org.jetbrains.compose.resources.stringResource

/**
 * Warning only switches the dismiss button to the destructive tone; the confirm button looks the
 * same either way.
 */
enum class DialogType { Default, Warning }

/**
 * A confirm dialog. While [loading] the confirm button spins and the dialog can't be dismissed;
 * [dismissText] defaults to "Отмена".
 */
@Composable
fun AspanDialog(
    visible: Boolean,
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    confirmText: String,
    dismissText: String? = null,
    type: DialogType = DialogType.Default,
    loading: Boolean = false,
) {
    if (!visible) return
    // onDismissRequest checks loading here, and DialogButtons disables the dismiss button while
    // loading. So neither a tap outside nor the button can close a loading dialog.
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text(title, style = AspanTheme.typography.title) },
        text = { Text(message, color = AspanTheme.colors.secondaryText) },
        confirmButton = {
            DialogButtons(
                confirmText = confirmText,
                dismissText = dismissText ?: stringResource(UiRes.string.cancel),
                destructive = type == DialogType.Warning,
                loading = loading,
                confirmEnabled = true,
                onConfirm = onConfirm,
                onDismiss = onDismiss,
            )
        },
        containerColor = AspanTheme.colors.surface,
    )
}

/**
 * The id is sent back through onReasonSelected and compared with selectedReasonId; the label is
 * only displayed.
 */
data class ReasonPickerOption(val id: String, val label: String)

/** Picks one reason from a list; the free-text note shows when [showOtherNote]. */
@Composable
fun ReasonPickerDialog(
    visible: Boolean,
    title: String,
    reasons: List<ReasonPickerOption>,
    selectedReasonId: String?,
    otherReasonNote: String,
    showOtherNote: Boolean,
    otherNotePlaceholder: String,
    fieldError: String?,
    loading: Boolean,
    onReasonSelected: (String) -> Unit,
    onOtherNoteChanged: (String) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        title = { Text(title, style = AspanTheme.typography.title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // A row counts as selected by id equality, so every option whose id matches
                // selectedReasonId shows as selected.
                reasons.forEach { reason ->
                    val selected = reason.id == selectedReasonId
                    // The whole row is the tap target, with the radio role. The RadioButton gets a
                    // null onClick, so the row alone handles taps and the row's semantics cover
                    // the radio.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .selectable(selected, enabled = !loading, role = Role.RadioButton) { onReasonSelected(reason.id) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected, onClick = null, enabled = !loading)
                        Text(reason.label)
                    }
                }
                // Whether the note shows is decided by the caller and is not tied to any reason id
                // here.
                if (showOtherNote) {
                    // fieldError is drawn only under this field, so while the note is hidden the
                    // error is not shown at all.
                    BaseTextField(
                        value = otherReasonNote,
                        onValueChange = onOtherNoteChanged,
                        modifier = Modifier.fillMaxWidth(),
                        label = otherNotePlaceholder,
                        errorText = fieldError,
                        loading = loading,
                    )
                }
            }
        },
        confirmButton = {
            DialogButtons(
                confirmText = stringResource(UiRes.string.yol_cancel_reason_submit),
                dismissText = stringResource(UiRes.string.cancel),
                destructive = false,
                loading = loading,
                confirmEnabled = selectedReasonId != null,
                onConfirm = onSubmit,
                onDismiss = onDismiss,
            )
        },
        containerColor = AspanTheme.colors.surface,
    )
}

/**
 * Stacks a full-width confirm button above a full-width dismiss button with xs spacing.
 */
@Composable
private fun DialogButtons(
    confirmText: String,
    dismissText: String,
    destructive: Boolean,
    loading: Boolean,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.xs)) {
        // With confirmEnabled false, for example when no reason is chosen, a tap goes to
        // PrimaryButton's onUnavailable, which is left at its no-op default. While loading, the
        // button spins and keeps its brand fill even when it is not enabled.
        PrimaryButton(confirmText, onConfirm, Modifier.fillMaxWidth(), enabled = confirmEnabled, loading = loading)
        // The dismiss button is disabled while loading rather than set to loading. It shows no
        // spinner, and taps on it do nothing.
        TertiaryButton(
            text = dismissText,
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
            tone = if (destructive) TertiaryTone.Destructive else TertiaryTone.Muted,
        )
    }
}
