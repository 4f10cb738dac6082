package ru.meltara.data.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ru.meltara.domain.push.PendingPush
import ru.meltara.domain.push.PendingPushNavigation
import ru.meltara.domain.push.WorkerPushType

/**
 * Turns the intent of a tapped push into a [PendingPushNavigation] item. The extras are the push's
 * data keys, so the intent of a notification FCM shows itself (app in background) reads the same.
 */
object PushIntentReader {
    const val EXTRA_TYPE = "type"
    const val EXTRA_JOB_ID = "job_id"
    const val EXTRA_PUSH_ID = "push_id"
    private const val EXTRA_FCM_MESSAGE_ID = "google.message_id"

    fun consume(intent: Intent?) {
        intent ?: return
        // Reopened from recents, the old intent would open its push once more.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return
        val type = intent.getStringExtra(EXTRA_TYPE) ?: return
        val id = intent.getStringExtra(EXTRA_PUSH_ID) ?: intent.getStringExtra(EXTRA_FCM_MESSAGE_ID) ?: return
        PendingPushNavigation.offer(PendingPush(id, intent.getStringExtra(EXTRA_JOB_ID), WorkerPushType.fromWire(type)))
        // Consumed once: a recreated activity sees the same intent object.
        listOf(EXTRA_TYPE, EXTRA_PUSH_ID, EXTRA_FCM_MESSAGE_ID, EXTRA_JOB_ID).forEach(intent::removeExtra)
    }

    /** What tapping the notification of [push] starts: [activityClass] on top, with the push's extras. */
    internal fun contentIntent(context: Context, activityClass: Class<*>, push: PendingPush): PendingIntent {
        val intent = Intent(context, activityClass)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_TYPE, push.type.wire)
            .putExtra(EXTRA_PUSH_ID, push.id)
            .putExtra(EXTRA_JOB_ID, push.jobId)
        return PendingIntent.getActivity(
            context,
            push.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
