/*
 * Checks that a LivePresenceSession backed by the shift module's Android surface starts the
 * foreground YoldasShiftService when presence turns Online, updates the same notification as the
 * phase changes, and stops the service when presence becomes null. Each test starts its own Koin
 * container with that module, and tearDown stops it. Robolectric only records service starts, so
 * the test builds and starts the service itself to read its foreground notification.
 */
package ru.meltara.data.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.meltara.data.di.shiftLivePresenceAndroidModule
import ru.meltara.domain.push.LivePresence
import ru.meltara.domain.push.LivePresencePhase
import ru.meltara.domain.push.LivePresenceSession
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.yoldas.MainActivity
import ru.meltara.yoldas.push.YoldasShiftService

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class ShiftServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun goingOnlineStartsTheForegroundServiceAndGoingOfflineStopsIt() {
        // The channel id and notification id passed here are the values asserted below.
        val module = shiftLivePresenceAndroidModule(
            serviceClass = YoldasShiftService::class.java,
            contentActivityClass = MainActivity::class.java,
            channelId = "aspan_shift_v2",
            notificationId = 4201,
        )
        val koin = startKoin { androidContext(app); modules(module) }.koin
        val presence = MutableStateFlow<LivePresence?>(null)
        // Only observeSignedIn is needed, and it always says signed in; any other AuthRepository
        // call fails through unused().
        val signedIn = object : AuthRepository by unused() {
            override fun observeSignedIn() = flowOf(true)
        }
        // koin.get() supplies the surface from the module; the Unconfined scope runs the session's
        // collectors immediately on each presence assignment, so the assertions can follow
        // directly.
        LivePresenceSession(presence, koin.get(), signedIn, CoroutineScope(Dispatchers.Unconfined)).start()

        presence.value = LivePresence(LivePresencePhase.Online)
        // nextStartedService takes the next recorded start request off Robolectric's queue; the
        // service itself is not run.
        assertEquals(YoldasShiftService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1, which is where the
        // service posts its foreground notification.
        val service = Robolectric.buildService(YoldasShiftService::class.java).create().startCommand(0, 1).get()
        val shift = shadowOf(service)
        assertEquals(4201, shift.lastForegroundNotificationId)
        assertEquals("aspan_shift_v2", shift.lastForegroundNotification.channelId)
        assertEquals("Вы на линии", shift.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        // An order on the way updates the same notification.
        presence.value = LivePresence(LivePresencePhase.ToPickup, orderId = "o-7", pickup = "Абая, 10")
        // Read back under id 4201 from the NotificationManager, the same id the foreground
        // notification used.
        val updated = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(4201)
        assertEquals("Абая, 10", updated.extras.getString(Notification.EXTRA_TEXT))

        presence.value = null
        assertEquals(YoldasShiftService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // After the stop, no further start request is queued.
        assertTrue(shadowOf(app).nextStartedService == null)
    }
}

/**
 * Returns a dynamic proxy for interface T whose every call fails with an error naming the method;
 * delegating to it lets a test object override just the members it needs.
 */
private inline fun <reified T : Any> unused(): T =
    java.lang.reflect.Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
        error("not used: ${m.name}")
    } as T
