package ru.meltara.data.di

import android.app.Activity
import android.app.Service
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import ru.meltara.data.push.ForegroundLivePresenceSurface
import ru.meltara.data.push.PushTokenRegistrar
import ru.meltara.domain.push.LivePresenceSurface

/** Android side of push: the token registrar (the notification permission is in identityDataModule). */
val identityPushAndroidModule: Module = module {
    single { PushTokenRegistrar(devices = get(), authRepository = get()) }
}

/** The live shift shown by [serviceClass] as a foreground notification that opens [contentActivityClass]. */
fun shiftLivePresenceAndroidModule(
    serviceClass: Class<out Service>,
    contentActivityClass: Class<out Activity>,
    channelId: String,
    notificationId: Int,
): Module = module {
    single<LivePresenceSurface> {
        ForegroundLivePresenceSurface(androidContext(), serviceClass, contentActivityClass, channelId, notificationId)
    }
}
