package ru.meltara.data.push

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import ru.meltara.domain.push.PendingPush
import ru.meltara.domain.push.WorkerPushType

/**
 * Shows each worker push (data keys `type`, `job_id`, optional `title`/`body`) as a notification on
 * its channel; tapping it opens [mainActivityClass] with the push, read by [PushIntentReader].
 * New tokens go to [PushTokens], where [PushTokenRegistrar] picks them up.
 */
abstract class AspanFirebaseMessagingService : FirebaseMessagingService() {
    abstract val mainActivityClass: Class<*>

    override fun onNewToken(token: String) {
        PushTokens.onNewToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val type = WorkerPushType.fromWire(data["type"])
        val jobId = data["job_id"]?.takeIf { it.isNotBlank() }
        when {
            jobId == null -> Unit
            type == WorkerPushType.NewOffer && RecalledOfferStore.isRecalled(this, jobId) -> return
            type == WorkerPushType.OfferRecalled -> RecalledOfferStore.remember(this, jobId, System.currentTimeMillis())
        }
        val title = message.notification?.title ?: data["title"] ?: TITLES[type] ?: return
        val push = PendingPush(message.messageId ?: UUID.randomUUID().toString(), jobId, type)
        val offer = type == WorkerPushType.NewOffer
        val notification = NotificationCompat.Builder(this, AspanNotificationChannels.channelFor(type))
            .setSmallIcon(smallIcon(this))
            .setContentTitle(title)
            .setContentText(message.notification?.body ?: data["body"])
            .setPriority(if (offer) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (offer) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(PushIntentReader.contentIntent(this, mainActivityClass, push))
            .build()
        // One notification per order: a recall replaces its offer, a cancel its assignment.
        NotificationManagerCompat.from(this).notify(jobId ?: push.id, ORDER_NOTIFICATION_ID, notification)
    }

    companion object {
        const val ORDER_NOTIFICATION_ID = 4101
        private val TITLES = mapOf(
            WorkerPushType.NewOffer to "Новый заказ",
            WorkerPushType.OfferRecalled to "Заказ больше недоступен",
            WorkerPushType.OrderAssigned to "Вам назначен заказ",
            WorkerPushType.OrderCanceled to "Заказ отменён",
            WorkerPushType.OrderCompleted to "Заказ завершён",
        )
    }
}

internal fun smallIcon(context: Context): Int =
    context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_more

/**
 * This device's FCM token. FCM hands it out from Google's servers; a host that can't reach them
 * puts a stand-in in [source] (see stubs/firebase).
 */
object PushTokens {
    @Volatile
    var source: suspend () -> String = { FirebaseMessaging.getInstance().token.await() }

    private val refreshed = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Tokens FCM issued after the first one (FirebaseMessagingService.onNewToken). */
    val updates: SharedFlow<String> = refreshed

    suspend fun current(): Result<String> = runCatching { source() }

    fun onNewToken(token: String) {
        refreshed.tryEmit(token)
    }
}

private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnCompleteListener { task ->
        val error = task.exception
        if (error == null) cont.resume(task.result) else cont.resumeWithException(error)
    }
}
