package ru.meltara.yoldas

import android.app.Application
import androidx.compose.ui.AndroidComposeUiFlags
import androidx.compose.ui.ExperimentalComposeUiApi
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.koin.androidContext
import org.koin.core.annotation.KoinInternalApi
import ru.meltara.data.di.identityPushAndroidModule
import ru.meltara.data.di.shiftLivePresenceAndroidModule
import ru.meltara.data.push.AspanNotificationChannels
import ru.meltara.data.push.PushTokenRegistrar
import ru.meltara.data.push.RecalledOfferStore
import ru.meltara.domain.push.LivePresenceSession
import ru.meltara.maps.installDefaultNogaiGeoDataManager
import ru.meltara.maps.installMapFileSystem
import ru.meltara.yoldas.di.initKoin
import ru.meltara.yoldas.push.YoldasShiftService

/**
 * Aspan Yoldas (driver app).
 */
class YoldasApp : Application() {
    /**
     * Order matters: channels exist before any push arrives, and the Koin lookups below only work
     * after initKoin has run.
     */
    @OptIn(ExperimentalComposeUiApi::class, KoinInternalApi::class)
    override fun onCreate() {
        super.onCreate()
        // Create the notification channels before any offer/call push can arrive.
        AspanNotificationChannels.ensureCreated(this)
        // A new process starts with no pending offer: clear the remembered offers.
        RecalledOfferStore.clearRemembered(this, System.currentTimeMillis())
        // Disable the out-of-frame scheduler for text input events.
        AndroidComposeUiFlags.isOutOfFrameSchedulerForTextInputEventsEnabled = false
        installMapFileSystem(this)
        initKoin {
            androidContext(this@YoldasApp)
            modules(
                identityPushAndroidModule,
                shiftLivePresenceAndroidModule(
                    serviceClass = YoldasShiftService::class.java,
                    contentActivityClass = MainActivity::class.java,
                    channelId = "aspan_shift_v2",
                    notificationId = YoldasShiftService.NOTIFICATION_ID,
                ),
            )
        }
        installDefaultNogaiGeoDataManager()
        // Start push token registration; a failure here is ignored.
        runCatching {
            // The registrar is resolved and started inside runCatching, so a failure in either
            // step is swallowed.
            getKoin().scopeRegistry.rootScope.get<PushTokenRegistrar>().start()
        }
        // Start the live presence session from the root Koin scope.
        // Unlike the registrar, a failure to resolve or start this session is not caught and
        // propagates out of onCreate.
        getKoin().scopeRegistry.rootScope.get<LivePresenceSession>().start()
    }
}
