package ru.meltara.data.remote

import io.grpc.ConnectivityState
import io.grpc.MethodDescriptor
import io.grpc.Status
import io.grpc.StatusException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.shareIn
import ru.meltara.auth.AuthApi
import ru.meltara.auth.AuthSessionManager
import ru.meltara.auth.AuthTokens
import ru.meltara.data.auth.sessionEndReasonFrom
import ru.meltara.domain.model.AppFailure
import ru.meltara.grpc.BackendApi
import ru.meltara.grpc.Change
import ru.meltara.grpc.GrpcClientConfig
import ru.meltara.grpc.PushTokenDto
import ru.meltara.grpc.Reasons
import ru.meltara.grpc.RefreshRequest
import ru.meltara.grpc.isExplicitSessionRejection
import ru.meltara.grpc.serverStream
import ru.meltara.grpc.unary

/**
 * The app's one connection to the backend. [call] puts the session's access token on the call;
 * a refused token is refreshed (single-flight, by [AuthSessionManager]) and the call retried once.
 * Failures leave as [AppFailure].
 */
class BackendClient(config: GrpcClientConfig, private val session: Lazy<AuthSessionManager>) {
    val channel = config.newChannel()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val local = MutableSharedFlow<Change>(extraBufferCapacity = 8)

    /** What changed on the backend (pushed over the watch stream) or was invalidated here. */
    val changes: Flow<Change> = merge(
        local,
        flow<Change> {
            emitAll(channel.serverStream(BackendApi.watch, Unit, session.value.getToken().getOrThrow()))
            error("watch ended")
        }
            .retryWhen { _, _ ->
                delay(RETRY_MS)
                true
            },
    ).shareIn(scope, SharingStarted.WhileSubscribed())

    /** Unauthenticated call (sign-in, refresh, logout). */
    suspend fun <Q, R> open(method: MethodDescriptor<Q, R>, request: Q): R =
        try {
            channel.unary(method, request)
        } catch (e: StatusException) {
            throw e.toAppFailure()
        }

    suspend fun <Q, R> call(method: MethodDescriptor<Q, R>, request: Q): R {
        val session = session.value
        try {
            return try {
                channel.unary(method, request, session.getToken().getOrThrow())
            } catch (e: StatusException) {
                if (e.status.code != Status.Code.UNAUTHENTICATED) throw e
                channel.unary(method, request, session.refreshToken().getOrThrow())
            }
        } catch (e: StatusException) {
            // A refused refresh has already ended the session; a blocked account or device ends it here.
            if (e.status.code == Status.Code.PERMISSION_DENIED && isExplicitSessionRejection(e)) {
                session.clearSession(e.sessionEndReasonFrom())
            }
            throw e.toAppFailure()
        }
    }

    /** Loads now and again after every change of one of [topics] (and every [refreshMs], if set). */
    fun <T> observe(vararg topics: String, refreshMs: Long = 0, load: suspend () -> T): Flow<Result<T>> =
        merge(
            changes.filter { change -> change.topics.any { it in topics } }.map { },
            flow {
                while (refreshMs > 0) {
                    delay(refreshMs)
                    emit(Unit)
                }
            },
        )
            .onStart { emit(Unit) }
            .conflate()
            .map { resultOf { load() } }

    fun invalidate(vararg topics: String) {
        local.tryEmit(Change(topics.toList()))
    }

    /** False while the backend cannot be reached (the channel is in TRANSIENT_FAILURE). */
    fun reachability(): Flow<Boolean> = callbackFlow {
        val grpc = this@BackendClient.channel
        var watching = true
        fun watch() {
            val state = grpc.getState(true)
            if (state != ConnectivityState.CONNECTING) trySend(state != ConnectivityState.TRANSIENT_FAILURE)
            grpc.notifyWhenStateChanged(state) { if (watching) watch() }
        }
        watch()
        awaitClose { watching = false }
    }

    companion object {
        const val RETRY_MS = 3_000L
        val ALL = arrayOf("offers", "orders", "shift", "inbox", "worker")
    }
}

/** The backend's token endpoint; failures stay gRPC statuses, which the session manager reads. */
class GrpcAuthApi(private val client: BackendClient, private val deviceId: String) : AuthApi {
    override suspend fun refresh(refreshToken: String): Result<AuthTokens> = try {
        val t = client.channel.unary(BackendApi.refresh, RefreshRequest(refreshToken, deviceId))
        Result.success(AuthTokens(t.accessToken, t.refreshToken, t.refreshExpiresInSeconds))
    } catch (e: StatusException) {
        Result.failure(e)
    }
}

/** Push and live-notification tokens of this device on the backend. */
class NotificationApi(private val client: BackendClient) {
    suspend fun setToken(token: PushTokenDto): Result<Unit> = resultOf { client.call(BackendApi.registerPush, token) }
}

/** Like runCatching, but lets cancellation through. */
inline fun <T> resultOf(block: () -> T): Result<T> = try {
    Result.success(block())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}

fun StatusException.toAppFailure(): AppFailure = when (status.code) {
    Status.Code.UNAUTHENTICATED -> AppFailure.SessionExpired
    Status.Code.NOT_FOUND -> AppFailure.NotFound
    Status.Code.UNAVAILABLE, Status.Code.DEADLINE_EXCEEDED -> AppFailure.Network
    else -> when (status.description) {
        Reasons.ACCOUNT_SUSPENDED -> AppFailure.AccountSuspended
        Reasons.DEVICE_BANNED -> AppFailure.DeviceBanned
        Reasons.ONBOARDING_REQUIRED -> AppFailure.WorkerOnboardingRequired
        Reasons.FIELD_LOCKED -> AppFailure.FieldLocked
        else -> AppFailure.Unknown
    }
}
