package ru.meltara.data.di

import android.content.Context
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.scope.Scope
import org.koin.dsl.bind
import org.koin.dsl.module
import org.koin.dsl.onClose
import ru.meltara.auth.AuthApi
import ru.meltara.auth.AuthSessionManager
import ru.meltara.data.auth.AuthSessionManagerImpl
import ru.meltara.data.auth.PrefsSessionStorage
import ru.meltara.data.auth.SessionStorage
import ru.meltara.data.device.AppPreferencesRepositoryImpl
import ru.meltara.data.device.ConnectivityRepositoryImpl
import ru.meltara.data.device.DeviceIdProvider
import ru.meltara.data.device.LocationRepositoryImpl
import ru.meltara.data.device.NotificationPermissionGatewayImpl
import ru.meltara.data.device.PermissionRequester
import ru.meltara.data.remote.BackendClient
import ru.meltara.data.remote.GrpcAuthApi
import ru.meltara.data.remote.NotificationApi
import ru.meltara.data.repository.AuthRepositoryImpl
import ru.meltara.data.repository.JobRepositoryImpl
import ru.meltara.data.repository.NotificationPreferencesRepositoryImpl
import ru.meltara.data.repository.RouteRepositoryImpl
import ru.meltara.data.repository.WorkerCacheRepositoryImpl
import ru.meltara.data.repository.WorkerInboxRepositoryImpl
import ru.meltara.data.repository.WorkerMediaRepositoryImpl
import ru.meltara.data.repository.WorkerProfileRepositoryImpl
import ru.meltara.data.repository.WorkerShiftRepositoryImpl
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.repository.AppPreferencesRepository
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.ConnectivityRepository
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.repository.NotificationPreferencesRepository
import ru.meltara.domain.repository.RouteRepository
import ru.meltara.domain.repository.WorkerCacheRepository
import ru.meltara.domain.repository.WorkerInboxRepository
import ru.meltara.domain.repository.WorkerMediaRepository
import ru.meltara.domain.repository.WorkerProfileRepository
import ru.meltara.domain.repository.WorkerShiftRepository

// The backend address (GrpcClientConfig) comes from the app's own module.

private fun Scope.prefs(name: String): SharedPreferences = androidContext().getSharedPreferences(name, Context.MODE_PRIVATE)

/** Device-local files: settings, the session, this device, and the signed-in user's caches. */
private const val SETTINGS = "yoldas_settings"
private const val SESSION = "yoldas_session"
private const val DEVICE = "yoldas_device"
private const val CACHE = "yoldas_cache"

/** The backend connection, the session, device settings and connectivity. */
val kernelDataModule: Module = module {
    single { DeviceIdProvider(prefs(DEVICE)) }
    single { BackendClient(get(), lazy { get<AuthSessionManager>() }) } onClose { it?.channel?.shutdownNow() }
    single<AuthApi> { GrpcAuthApi(get(), get<DeviceIdProvider>().deviceId) }
    single<SessionStorage> { PrefsSessionStorage(prefs(SESSION)) }
    single<AuthSessionManager> {
        AuthSessionManagerImpl(
            deviceId = get<DeviceIdProvider>().deviceId,
            authApi = get(),
            sessionStorage = get(),
            onSessionEnded = { get<AuthRepositoryImpl>().onSessionEnded() },
        )
    }
    single { NotificationApi(get()) }
    single(createdAtStart = true) { PermissionRequester(androidApplication(), prefs(DEVICE)) }
    single<AppPreferencesRepository> { AppPreferencesRepositoryImpl(prefs(SETTINGS)) }
    single<ConnectivityRepository> { ConnectivityRepositoryImpl(androidContext(), get()) }
    single<WorkerCacheRepository> { WorkerCacheRepositoryImpl(get()) }
}

val identityDataModule: Module = module {
    single { AuthRepositoryImpl(get(), get(), prefs(CACHE)) } bind AuthRepository::class
    single<NotificationPermissionGateway> { NotificationPermissionGatewayImpl(androidContext(), get()) }
}

val jobDataModule: Module = module {
    single<JobRepository> { JobRepositoryImpl(get(), prefs(CACHE)) }
    single<RouteRepository> { RouteRepositoryImpl(get()) }
}

val workerDataModule: Module = module {
    single<WorkerProfileRepository> { WorkerProfileRepositoryImpl(get()) }
    single<WorkerMediaRepository> { WorkerMediaRepositoryImpl(get()) }
    single<WorkerInboxRepository> { WorkerInboxRepositoryImpl(get(), prefs(CACHE)) }
    single<NotificationPreferencesRepository> { NotificationPreferencesRepositoryImpl(get()) }
    single<WorkerShiftRepository> { WorkerShiftRepositoryImpl(get()) }
}

val locationDataModule: Module = module {
    single<LocationRepository> { LocationRepositoryImpl(androidContext(), get()) }
}
