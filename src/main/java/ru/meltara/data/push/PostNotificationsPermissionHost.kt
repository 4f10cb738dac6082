package ru.meltara.data.push

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.push.NotificationPermissionStatus

/**
 * Holds the POST_NOTIFICATIONS request of the activity on screen, so [NotificationPermissionGateway]
 * can show the system prompt from a view model. The answer outlives a recreated activity: the new
 * one registers its launcher in the same order and gets the result.
 */
object PostNotificationsPermissionHost {
    private var activity: ComponentActivity? = null
    private var launcher: ActivityResultLauncher<String>? = null
    private var answer: CompletableDeferred<Boolean>? = null

    fun attach(activity: ComponentActivity) {
        this.activity = activity
        launcher = activity.registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            answer?.complete(granted)
            answer = null
        }
    }

    fun detach(activity: ComponentActivity) {
        if (this.activity !== activity) return
        this.activity = null
        launcher = null
    }

    /** Shows the prompt and waits for the answer; null without an attached activity. */
    internal suspend fun request(): Boolean? = withContext(Dispatchers.Main.immediate) {
        val launcher = launcher ?: return@withContext null
        val pending = answer ?: CompletableDeferred<Boolean>().also {
            answer = it
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        pending.await()
    }

    internal fun shouldShowRationale(): Boolean =
        activity?.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) == true
}

/** [NotificationPermissionGateway] on the OS permission (API 33+) and the app's notification switch. */
internal class AndroidNotificationPermissionGateway(private val context: Context) : NotificationPermissionGateway {
    private val prefs = context.getSharedPreferences("aspan_notification_permission", Context.MODE_PRIVATE)

    override suspend fun currentStatus(): NotificationPermissionStatus {
        val runtime = Build.VERSION.SDK_INT >= 33
        return when {
            runtime && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED ->
                // Never asked, or asked once and the system still shows the prompt.
                if (!prefs.getBoolean(ASKED, false) || PostNotificationsPermissionHost.shouldShowRationale()) {
                    NotificationPermissionStatus.NotDetermined
                } else {
                    NotificationPermissionStatus.Denied
                }
            NotificationManagerCompat.from(context).areNotificationsEnabled() -> NotificationPermissionStatus.Granted
            else -> NotificationPermissionStatus.Denied
        }
    }

    override suspend fun requestPermission(): NotificationPermissionStatus {
        if (currentStatus() == NotificationPermissionStatus.NotDetermined && PostNotificationsPermissionHost.request() != null) {
            prefs.edit().putBoolean(ASKED, true).apply()
        }
        return currentStatus()
    }

    override fun openSystemSettings() {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    private companion object {
        const val ASKED = "asked"
    }
}
