/*
 * Shows a one-time dialog during an active session; confirming opens the system
 * battery-optimisation settings. A saveable flag records that the user answered either way, so the
 * dialog stays gone across recompositions and configuration changes. Each composition also asks
 * PowerManager, so the prompt disappears once the app is exempt.
 */
package com.aspan.ui.components.battery

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.aspan.ui.UiRes
import com.aspan.ui.battery_exemption_action
import com.aspan.ui.battery_exemption_message
import com.aspan.ui.battery_exemption_title
import com.aspan.ui.close
import com.aspan.ui.components.dialog.AspanDialog
import org.jetbrains.compose.resources.stringResource

/**
 * While a live shift runs, asks once to exempt the app from battery optimisation so location
 * sharing keeps working in the background. Not shown when the app is already exempt.
 */
@Composable
fun SessionBatteryExemptionPrompt(sessionActive: Boolean) {
    val context = LocalContext.current
    var handled by rememberSaveable { mutableStateOf(false) }
    // The exemption check runs last, so it only calls the system service while the prompt could
    // still be shown.
    if (!sessionActive || handled || isExempt(context)) return
    AspanDialog(
        visible = true,
        title = stringResource(UiRes.string.battery_exemption_title),
        message = stringResource(UiRes.string.battery_exemption_message),
        onDismiss = { handled = true },
        onConfirm = {
            handled = true
            runCatching {
                // runCatching absorbs a failure to start the settings screen. The prompt is
                // already marked handled, so it will not come back. FLAG_ACTIVITY_NEW_TASK lets
                // the start work even when the context is not an activity.
                context.startActivity(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        },
        confirmText = stringResource(UiRes.string.battery_exemption_action),
        dismissText = stringResource(UiRes.string.close),
    )
}

private fun isExempt(context: Context): Boolean {
    // If the power service can't be obtained, the app is treated as exempt and no prompt appears.
    val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return true
    return power.isIgnoringBatteryOptimizations(context.packageName)
}
