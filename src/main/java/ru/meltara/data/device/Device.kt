/*
 * Device-side services built on Android system managers and SharedPreferences: the installation id
 * and push token, runtime permission requests, the appearance and onboarding settings, network
 * state joined with backend reachability, location fixes and notification permission.
 * PermissionRequester is shared by the location and notification classes. Its request writes an
 * "asked_<permission>" flag, and wasAsked reads it back, which is how both classes tell Denied
 * from NotDetermined. It only learns of activities resumed after it is built, because it registers
 * for lifecycle callbacks in its constructor.
 */
package ru.meltara.data.device

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import ru.meltara.data.remote.BackendClient
import ru.meltara.data.remote.resultOf
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.AppearanceMode
import ru.meltara.domain.model.ConnectivityStatus
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.LocationAccessState
import ru.meltara.domain.model.LocationPermission
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.push.NotificationPermissionStatus
import ru.meltara.domain.repository.AppPreferencesRepository
import ru.meltara.domain.repository.ConnectivityRepository
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.data.repository.enumOr

/** This installation's id (made once and kept) and the last push token the push service gave. */
class DeviceIdProvider(private val prefs: SharedPreferences) {
    /**
     * On first read, this returns the stored id or makes a random UUID and stores it with apply.
     * The lazy keeps the value for this instance's lifetime, and later app starts read the stored
     * one.
     */
    val deviceId: String by lazy {
        prefs.getString(ID, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(ID, it).apply() }
    }

    /**
     * Setting null passes null to putString, which SharedPreferences treats as removing the key,
     * so the getter then returns null.
     */
    var pushToken: String?
        get() = prefs.getString(PUSH_TOKEN, null)
        set(value) = prefs.edit().putString(PUSH_TOKEN, value).apply()

    private companion object {
        const val ID = "device_id"
        const val PUSH_TOKEN = "push_token"
    }
}

/**
 * Asks for runtime permissions from the activity in front, and remembers which were asked, which
 * tells a permission never asked from a refused one.
 */
class PermissionRequester(app: Application, private val prefs: SharedPreferences) : Application.ActivityLifecycleCallbacks {
    /**
     * A weak reference, so holding the front activity does not keep it alive after it is gone. It
     * is set on resume and cleared on destroy.
     */
    private var front: WeakReference<ComponentActivity>? = null

    /**
     * An activity already resumed before this runs stays unknown until it resumes again, and until
     * then request returns false.
     */
    init {
        app.registerActivityLifecycleCallbacks(this)
    }

    fun granted(context: Context, permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * True once request has been called with this permission, whatever the user answered. The flag
     * is written before the dialog opens.
     */
    fun wasAsked(permission: String) = prefs.getBoolean("asked_$permission", false)

    /** True when any of [permissions] is granted; false also when no activity is in front. */
    suspend fun request(vararg permissions: String): Boolean {
        // With no activity in front, this returns before the asked flags are written, so the
        // permission still reads as never asked.
        val activity = front?.get() ?: return false
        permissions.forEach { prefs.edit().putBoolean("asked_$it", true).apply() }
        // The launcher is registered under a fresh random key for each call, so overlapping
        // requests do not share a result slot. Because it is registered without a lifecycle owner,
        // it is unregistered by hand once the result arrives.
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                lateinit var launcher: ActivityResultLauncher<Array<String>>
                launcher = activity.activityResultRegistry.register(
                    "permissions-${UUID.randomUUID()}",
                    ActivityResultContracts.RequestMultiplePermissions(),
                ) { result ->
                    launcher.unregister()
                    // The result maps each requested permission to whether it was granted. For
                    // example, fine refused and coarse granted gives true. An empty result gives
                    // false.
                    cont.resume(result.values.any { it })
                }
                launcher.launch(arrayOf(*permissions))
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        if (activity is ComponentActivity) front = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // This clears the reference only when the destroyed activity is the one recorded, so a
        // different activity being destroyed does not drop it.
        if (front?.get() === activity) front = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}

class AppPreferencesRepositoryImpl(private val prefs: SharedPreferences) : AppPreferencesRepository {
    /**
     * System is the fallback passed to enumOr for this stored name.
     */
    private fun mode() = enumOr(prefs.getString(APPEARANCE, null), AppearanceMode.System)

    override fun observeAppearanceMode(): Flow<AppearanceMode> = callbackFlow {
        // The listener is registered before the first value is sent, so a change in between is
        // still delivered. distinctUntilChanged then drops any repeat of the same mode.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> if (key == APPEARANCE) trySend(mode()) }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(mode())
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    override suspend fun isOnboardingSeen() = prefs.getBoolean(ONBOARDING_SEEN, false)

    override suspend fun markOnboardingSeen() {
        prefs.edit().putBoolean(ONBOARDING_SEEN, true).apply()
    }

    private companion object {
        const val APPEARANCE = "appearance_mode"
        const val ONBOARDING_SEEN = "onboarding_seen"
    }
}

/** Offline without a network; Unreachable when there is one but the backend does not answer. */
class ConnectivityRepositoryImpl(private val context: Context, private val client: BackendClient) : ConnectivityRepository {
    /**
     * Reachability is seeded with true so combine can emit as soon as the network flow does. For
     * example, with a network and no reachability report yet, the result is Online.
     */
    override fun observe(): Flow<ConnectivityStatus> =
        combine(network(), client.reachability().onStart { emit(true) }) { network, reachable ->
            when {
                !network -> ConnectivityStatus.Offline
                !reachable -> ConnectivityStatus.Unreachable
                else -> ConnectivityStatus.Online
            }
        }.distinctUntilChanged()

    private fun network(): Flow<Boolean> = callbackFlow {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // A lost network does not mean offline when another network is still active. The
                // result is true only if the active network exists and is not the lost one.
                trySend(manager.activeNetwork != null && manager.activeNetwork != network)
            }
        }
        // The current state is sent before the callback is registered, so collectors get a value
        // even if no callback fires.
        trySend(manager.activeNetwork != null)
        manager.registerDefaultNetworkCallback(callback)
        awaitClose { manager.unregisterNetworkCallback(callback) }
    }
}

class LocationRepositoryImpl(
    private val context: Context,
    private val permissions: PermissionRequester,
) : LocationRepository {
    /**
     * A getter, so the system service is looked up again on each access.
     */
    private val manager get() = context.getSystemService(LocationManager::class.java)!!

    /**
     * Either fine or coarse location counts as permission.
     */
    override fun hasPermission() = LOCATION.any { permissions.granted(context, it) }

    override fun accessState() = LocationAccessState(
        permission = when {
            hasPermission() -> LocationPermission.Granted
            // Only the fine permission's flag is checked. That is enough because request marks
            // every permission in LOCATION together, which is why the array order matters.
            permissions.wasAsked(LOCATION[0]) -> LocationPermission.Denied
            else -> LocationPermission.NotDetermined
        },
        servicesEnabled = PROVIDERS.any { manager.isProviderEnabled(it) },
    )

    /**
     * When permission is already held, this returns true without prompting or writing the asked
     * flags.
     */
    override suspend fun requestPermission() = hasPermission() || permissions.request(*LOCATION)

    /** A recent last-known fix, else the next one. */
    override suspend fun current() = resultOf {
        if (!hasPermission()) throw AppFailure.LocationPermissionDenied
        // Last-known fixes from GPS and network are kept only if under 60 s old, and the newest is
        // used. For example, a GPS fix 90 s old and a network fix 10 s old give the network fix.
        val recent = PROVIDERS.mapNotNull { manager.getLastKnownLocation(it) }
            .filter { System.currentTimeMillis() - it.time < FRESH_MS }
            .maxByOrNull { it.time }
        // With no fresh fix, this waits up to 20 s for the first live update. first() ends the
        // collection, which removes the listener. A timeout is reported as AppFailure.Unknown.
        recent?.let { GeoPoint(it.latitude, it.longitude) }
            ?: withTimeoutOrNull(LOCATE_TIMEOUT_MS) { updates().first() }
            ?: throw AppFailure.Unknown
    }

    override fun updates(): Flow<GeoPoint> = callbackFlow {
        // Every callback is overridden: before API 30 the others have no default body.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                trySend(GeoPoint(location.latitude, location.longitude))
            }

            override fun onProviderEnabled(provider: String) = Unit

            override fun onProviderDisabled(provider: String) = Unit

            @Deprecated("Not called from API 29 on")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
        }
        // The first enabled provider is used, with GPS preferred. With neither enabled, the
        // passive provider is used, which only receives fixes that other requesters cause.
        val provider = PROVIDERS.firstOrNull { manager.isProviderEnabled(it) } ?: LocationManager.PASSIVE_PROVIDER
        // Updates are asked for every 5 s with no minimum distance and delivered on the main
        // looper.
        manager.requestLocationUpdates(provider, INTERVAL_MS, 0f, listener, Looper.getMainLooper())
        awaitClose { manager.removeUpdates(listener) }
    }

    private companion object {
        val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val PROVIDERS = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        const val FRESH_MS = 60_000L
        const val INTERVAL_MS = 5_000L
        const val LOCATE_TIMEOUT_MS = 20_000L
    }
}

class NotificationPermissionGatewayImpl(
    private val context: Context,
    private val permissions: PermissionRequester,
) : NotificationPermissionGateway {
    override suspend fun currentStatus() = when {
        // Below Android 13 there is no notification permission to ask for, so the answer comes
        // from the app's notification setting and is never NotDetermined.
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ->
            if (context.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()) {
                NotificationPermissionStatus.Granted
            } else {
                NotificationPermissionStatus.Denied
            }
        permissions.granted(context, Manifest.permission.POST_NOTIFICATIONS) -> NotificationPermissionStatus.Granted
        permissions.wasAsked(Manifest.permission.POST_NOTIFICATIONS) -> NotificationPermissionStatus.Denied
        else -> NotificationPermissionStatus.NotDetermined
    }

    override suspend fun requestPermission(): NotificationPermissionStatus {
        // Only a status that was never asked triggers the dialog, so a Denied user is not prompted
        // again. The status is then read again instead of using the request's boolean.
        if (currentStatus() == NotificationPermissionStatus.NotDetermined) {
            permissions.request(Manifest.permission.POST_NOTIFICATIONS)
        }
        return currentStatus()
    }

    override fun openSystemSettings() {
        // The context may not be an activity, so the new-task flag is needed to start the settings
        // screen from it.
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
