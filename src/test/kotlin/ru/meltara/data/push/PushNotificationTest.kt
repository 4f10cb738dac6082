/*
 * Drives the messaging service with a RemoteMessage whose data carries a type and a job id, and
 * checks the result against Robolectric's shadow NotificationManager. It then takes the
 * notification's tap intent and passes it through PushIntentReader to check what lands in the
 * process-wide PendingPushNavigation. It also checks that a recall replaces the offer, that a
 * later copy of the offer is not shown, and that an acknowledged message is not offered again.
 */
package ru.meltara.data.push

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.meltara.domain.push.PendingPush
import ru.meltara.domain.push.PendingPushNavigation
import ru.meltara.domain.push.WorkerPushType
import ru.meltara.yoldas.MainActivity
import ru.meltara.yoldas.push.YoldasFirebaseMessagingService

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PushNotificationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Built once per test instance through Robolectric, so onMessageReceived runs directly on the
     * test thread.
     */
    private val service = Robolectric.buildService(YoldasFirebaseMessagingService::class.java).create().get()

    /**
     * Sends only the data map, with keys type and job_id, plus a message id that the tap later
     * reports as the pending push id.
     */
    private fun deliver(id: String, type: String, jobId: String) = service.onMessageReceived(
        RemoteMessage.Builder("worker@fcm").setMessageId(id).setData(mapOf("type" to type, "job_id" to jobId)).build(),
    )

    /**
     * single() fails on zero or several notifications, so every check also asserts that exactly
     * one notification is showing.
     */
    private fun shown(): Notification = notifications.allNotifications.single()

    @Test
    fun pushShowsOnItsChannelAndItsTapBecomesThePendingNavigation() {
        // Channels are created before delivery so the posted notification can be checked by
        // channel id.
        AspanNotificationChannels.ensureCreated(app)
        deliver("m1", "new_offer", "o-7")
        assertEquals(AspanNotificationChannels.OFFERS, shown().channelId)
        assertEquals("Новый заказ", shown().extras.getString(Notification.EXTRA_TITLE))

        // savedIntent is the Intent wrapped inside the notification's PendingIntent, that is, what
        // a tap would send to MainActivity.
        val tap = shadowOf(shown().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        PushIntentReader.consume(tap)
        assertEquals(PendingPush("m1", "o-7", WorkerPushType.NewOffer), PendingPushNavigation.pending.value)
        // Acknowledging m1 clears the pending value; re-reading the same intent must not put m1
        // back.
        PendingPushNavigation.ack("m1")
        // The same intent seen again (a recreated activity) opens nothing twice.
        PushIntentReader.consume(tap)
        assertNull(PendingPushNavigation.pending.value)

        // The recall replaces the offer on the orders channel, and a late copy of the offer stays hidden.
        deliver("m2", "offer_recalled", "o-7")
        // Both deliveries share order o-7; shown() still finds one notification, the recall on
        // ORDERS, so m3 neither added a second notification nor replaced the recall.
        deliver("m3", "new_offer", "o-7")
        assertEquals(AspanNotificationChannels.ORDERS, shown().channelId)
        assertEquals("Заказ больше недоступен", shown().extras.getString(Notification.EXTRA_TITLE))
        // The pending push is m2, not m3, which confirms the visible notification came from the
        // recall.
        PushIntentReader.consume(shadowOf(shown().contentIntent).savedIntent)
        assertEquals(PendingPush("m2", "o-7", WorkerPushType.OfferRecalled), PendingPushNavigation.pending.value)
    }
}
