/*
 * Asks for the Android 13+ notification permission from the first activity that attaches while the
 * permission is not granted. It stores an asked flag in private preferences, so the request is
 * made at most once. Detach releases the launcher that was registered for that activity.
 */
package ru.meltara.data.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Asks for POST_NOTIFICATIONS (Android 13+) once, when the app's activity first comes up, so offers
 * can be shown; later asks (going online) go through NotificationPermissionGateway.
 */
object PostNotificationsPermissionHost {
    private const val PREFS = "aspan_push"
    private const val ASKED = "post_notifications_asked"
    private var host: ComponentActivity? = null
    private var launcher: ActivityResultLauncher<String>? = null

    fun attach(activity: ComponentActivity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val permission = Manifest.permission.POST_NOTIFICATIONS
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The flag is set right after launch, so a denied or dismissed dialog is not shown again
        // from here.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED || prefs.getBoolean(ASKED, false)) return
        host = activity
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
            .also { it.launch(permission) }
        prefs.edit().putBoolean(ASKED, true).apply()
    }

    fun detach(activity: ComponentActivity) {
        // Only the activity that registered the launcher may clear the state; a detach from any
        // other activity is ignored.
        if (host !== activity) return
        launcher?.unregister()
        launcher = null
        host = null
    }
}
