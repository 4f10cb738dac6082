/*
 * Returns a callback that opens either the system location settings or this app's details screen,
 * depending on the target passed in. It is remembered per context, so recompositions reuse the
 * same lambda until the context changes.
 */
package ru.meltara.feature.orders

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Android: открывает либо системный экран «Службы геолокации», либо экран сведений о приложении
 * (разрешения).
 */
@Composable
public fun rememberOpenLocationSettings(): (LocationSettingsTarget) -> Unit {
    val context = LocalContext.current
    return remember(context) {
        { target ->
            val intent =
                when (target) {
                    LocationSettingsTarget.LocationServices ->
                        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    LocationSettingsTarget.AppPermission ->
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", context.packageName, null),
                        )
                }
            // `FLAG_ACTIVITY_NEW_TASK` lets `startActivity` work even when the context is not an
            // Activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            Unit
        }
    }
}
