/*
 * Configures the inherited live-presence foreground service for this app by supplying
 * MainActivity, a fixed notification channel and notification ID, and the location
 * foreground-service type.
 */
package ru.meltara.yoldas.push

import android.content.pm.ServiceInfo
import ru.meltara.data.push.LivePresenceForegroundService
import ru.meltara.yoldas.MainActivity

/**
 * Foreground-сервис смены.
 */
class YoldasShiftService : LivePresenceForegroundService() {
    override val mainActivityClass: Class<*> = MainActivity::class.java
    override val channelId: String = "aspan_shift_v2"
    override val notificationId: Int = NOTIFICATION_ID
    override val presenceForegroundType: Int =
        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION

    companion object {
        /**
         * Because it is a compile-time constant, other code can use the same ID without a service
         * instance.
         */
        const val NOTIFICATION_ID = 4201
    }
}
