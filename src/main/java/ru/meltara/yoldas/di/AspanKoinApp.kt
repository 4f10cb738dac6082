/*
 * Starts the Koin dependency graph once, loading the domain, data and feature modules and then an
 * app module with the gRPC config, push app id, push and live-activity token repositories, and a
 * live presence session. The session's presence stream follows the worker live session use case.
 * Each new session value cancels the previous pickup ETA refresh ticker, raises a generation
 * counter, emits a snapshot and starts a new ticker. A mutex and the generation number are shared
 * with emitSnapshot and refreshPickupEtaShade, so a ticker from an older session cannot send once
 * a newer session has arrived.
 */
package ru.meltara.yoldas.di

import com.aspan.ui.job.pickupEtaShadeDelayMs
import com.aspan.ui.job.shouldRefreshPickupEtaShade
import com.aspan.ui.job.toLivePresence
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.dsl.module
import ru.meltara.data.di.identityDataModule
import ru.meltara.data.di.jobDataModule
import ru.meltara.data.di.kernelDataModule
import ru.meltara.data.di.locationDataModule
import ru.meltara.data.di.workerDataModule
import ru.meltara.data.repository.LiveActivityTokenRepositoryImpl
import ru.meltara.data.repository.PushDeviceRepositoryImpl
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.di.jobDomainModule
import ru.meltara.domain.di.kernelDomainModule
import ru.meltara.domain.di.locationDomainModule
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.PushAppId
import ru.meltara.domain.push.LivePresence
import ru.meltara.domain.push.LivePresenceSession
import ru.meltara.domain.push.LivePresenceSurface
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.LiveActivityTokenRepository
import ru.meltara.domain.repository.PushDeviceRepository
import ru.meltara.domain.usecase.ObserveWorkerLiveSessionUseCase
import ru.meltara.domain.usecase.WorkerLiveSession
import ru.meltara.feature.account.di.accountModule
import ru.meltara.feature.auth.di.authModule
import ru.meltara.feature.driveronboarding.di.driverOnboardingModule
import ru.meltara.feature.inbox.di.inboxModule
import ru.meltara.feature.nogaimap.di.nogaiMapModule
import ru.meltara.feature.orders.di.ordersModule
import ru.meltara.feature.settings.di.settingsModule
import ru.meltara.grpc.GrpcClientConfig

/**
 * Set on the first initKoin call, so every later call returns before startKoin and ignores its
 * config argument.
 */
private var koinStarted = false

fun initKoin(config: KoinApplication.() -> Unit = {}) {
    if (koinStarted) {
        return
    }
    koinStarted = true

    startKoin {
        // With overrides allowed, a definition for a type that an earlier module already bound
        // replaces that binding. Because yoldasModule is listed last, its bindings win.
        allowOverride(true)
        // The caller's config runs before the modules are loaded.
        config()
        modules(
            listOf(
                kernelDomainModule,
                identityDomainModule,
                jobDomainModule,
                workerDomainModule,
                locationDomainModule,
                kernelDataModule,
                identityDataModule,
                jobDataModule,
                workerDataModule,
                locationDataModule,
                authModule,
                accountModule,
                driverOnboardingModule,
                ordersModule,
                settingsModule,
                inboxModule,
                nogaiMapModule,
                yoldasModule,
            ),
        )
    }
}

private val yoldasModule =
    module {
        single<GrpcClientConfig> {
            // Keeps whatever GrpcClientConfig.resolve produces and changes only appName.
            GrpcClientConfig.resolve().copy(appName = "yoldas")
        }
        single<PushAppId> { PushAppId.Yoldas }
        single<PushDeviceRepository> {
            PushDeviceRepositoryImpl(
                notificationApi = get(),
                appId = get(),
                deviceIdProvider = get(),
            )
        }
        single<LiveActivityTokenRepository> {
            LiveActivityTokenRepositoryImpl(
                notificationApi = get(),
                appId = get(),
                deviceIdProvider = get(),
            )
        }
        // The presence flow is passed through distinctUntilChanged, so a ticker refresh that
        // yields a value equal to the last one is not sent again.
        single<LivePresenceSession> {
            val observe = get<ObserveWorkerLiveSessionUseCase>()
            LivePresenceSession(
                presence = callbackFlow {
                    // These three values are shared between the collector and the ticker. sendGate
                    // serialises generation changes with sends, generation identifies the current
                    // session, and ticker holds that session's refresh job.
                    val sendGate = Mutex()
                    val generation = Ref.IntRef()
                    val ticker = Ref.ObjectRef<Job?>()
                    launch {
                        observe().collect { session ->
                            var token = 0
                            // Cancelling the ticker and raising the generation under the lock
                            // means that any send already waiting with the old token sees a
                            // mismatch and is dropped.
                            sendGate.withLock {
                                ticker.element?.cancel()
                                ticker.element = null
                                generation.element += 1
                                token = generation.element
                            }
                            // A null session emits null and starts no ticker, so presence is
                            // cleared until another session arrives.
                            if (session == null) {
                                emitSnapshot(sendGate, generation, this@callbackFlow, null, token)
                                return@collect
                            }
                            val basePresence = session.toLivePresence()
                            emitSnapshot(sendGate, generation, this@callbackFlow, basePresence, token)
                            // The job runs in the callbackFlow scope and is replaced on the next
                            // session or cancelled when the flow closes.
                            ticker.element = launch {
                                refreshPickupEtaShade(this@callbackFlow, sendGate, generation, session, token)
                            }
                        }
                    }
                    awaitClose { ticker.element?.cancel() }
                }.distinctUntilChanged(),
                surface = get<LivePresenceSurface>(),
                authRepository = get<AuthRepository>(),
            )
        }
    }

/**
 * Sends presence only if token still equals the current generation. The check and the send hold
 * the same lock, so the generation cannot change between them. For example, a ticker holding token
 * 3 is silenced once a new session makes the generation 4.
 */
private suspend fun emitSnapshot(
    sendGate: Mutex,
    generation: Ref.IntRef,
    producer: ProducerScope<LivePresence?>,
    presence: LivePresence?,
    token: Int,
) {
    sendGate.withLock {
        if (token != generation.element) {
            return
        }
        producer.send(presence)
    }
}

private suspend fun refreshPickupEtaShade(
    producer: ProducerScope<LivePresence?>,
    sendGate: Mutex,
    generation: Ref.IntRef,
    session: WorkerLiveSession,
    token: Int,
) {
    // Sessions with no order never refresh the shade.
    val activeOrder = session.order ?: return
    // Each loop iteration waits for the next shade change and emits a presence recomputed at the
    // wake time. It ends when the producer closes, no refresh is needed, or no delay is available.
    while (true) {
        if (!producer.isActive) {
            return
        }
        val now = Clock.System.now().toEpochMilliseconds()
        if (!session.shouldRefreshPickupEtaShade(now)) {
            return
        }
        val delayMs =
            pickupEtaShadeDelayMs(
                pickupEtaEpochMs = activeOrder.pickupEtaEpochMs,
                nowMs = now,
            ) ?: return
        // Wake shortly after the next shade change, clamped to between 1 s and 61 s.
        delay((250L + delayMs).coerceIn(1_000L, 61_000L))
        if (!producer.isActive) {
            return
        }
        val refreshedAt = Clock.System.now().toEpochMilliseconds()
        // Rebuilds presence from the same session at the current time, so only the time-dependent
        // shade can differ from the last snapshot.
        val refreshed = session.toLivePresence(nowMs = refreshedAt)
        emitSnapshot(sendGate, generation, producer, refreshed, token)
        // This check runs after the send, so the snapshot at the final shade is emitted before the
        // loop stops.
        if (!session.shouldRefreshPickupEtaShade(nowMs = refreshedAt)) {
            return
        }
    }
}
