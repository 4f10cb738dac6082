/*
 * Stands in for FCM's servers, which can't be reached here: hands out this device's push token
 * (the one part of firebase-messaging that needs Google's servers). Delivering a message is the
 * host's part: it hands a RemoteMessage to the app's FirebaseMessagingService. Not part of the app.
 */
package ru.meltara.stub.firebase

import java.util.UUID
import ru.meltara.data.push.PushTokens

object StubFcm {
    /** The token handed out now; FCM issuing a new one is [PushTokens.onNewToken] with the new value. */
    @Volatile
    var token: String = "stub-fcm-" + UUID.randomUUID()

    fun install() {
        PushTokens.source = { token }
    }
}
