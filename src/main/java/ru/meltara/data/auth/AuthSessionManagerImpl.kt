/*
 * Caches the access and refresh tokens in memory on top of SessionStorage and funnels every
 * refresh through one shared CompletableDeferred, so that concurrent callers share a single
 * network call. A Mutex guards state and inFlight, and every read goes through cachedState under
 * that lock. The refresh owner runs doRefresh outside the lock and then re-checks that the refresh
 * token is unchanged before it applies success or failure. establishSession and endSession replace
 * or drop the state while a refresh may be running.
 */
package ru.meltara.data.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import ru.meltara.auth.AuthApi
import ru.meltara.auth.AuthSessionManager
import ru.meltara.auth.AuthTokens
import ru.meltara.auth.SessionEndReason
import ru.meltara.grpc.isExplicitSessionRejection

/**
 * Default single-flight implementation of [AuthSessionManager].
 *
 * Tokens are cached in memory on top of [SessionStorage]. Only one refresh is
 * ever in flight at a time (concurrent callers await its single shared
 * result), and refreshed tokens are written back to the storage. When a
 * session ends ([clearSession]) or a rejection proves the session is over,
 * the storage is cleared and [AuthSessionManager.sessionLost] emits the
 * [SessionEndReason].
 */
class AuthSessionManagerImpl(
    override val deviceId: String,
    private val authApi: AuthApi,
    private val sessionStorage: SessionStorage,
    private val onSessionEnded: suspend () -> Unit = {},
) : AuthSessionManager {
    // The single buffer slot lets tryEmit in endSession succeed without suspending while a
    // collector is still busy; with no collectors the reason is dropped.
    private val _sessionLost = MutableSharedFlow<SessionEndReason>(extraBufferCapacity = 1)
    override val sessionLost: Flow<SessionEndReason> = _sessionLost.asSharedFlow()

    private val mutex = Mutex()
    // Null means either not loaded yet or no session; cachedState reloads from storage whenever it
    // is null.
    private var state: TokenState? = null
    // Non-null only while an owner refresh is running or until establishSession completes and
    // clears it.
    private var inFlight: CompletableDeferred<Result<String>>? = null

    override suspend fun getToken(): Result<String> {
        // Only the read is locked; an absent or expired token leads to a non-forced refresh, which
        // returns unauthenticated when no session exists.
        val cached = mutex.withLock { cachedState() }
        if (cached != null && !cached.accessTokenIsExpired()) {
            return Result.success(cached.accessToken)
        }
        return refreshShared(force = false)
    }

    override suspend fun refreshToken(): Result<String> = refreshShared(force = true)

    private suspend fun refreshShared(force: Boolean): Result<String> {
        // The first caller installs a new deferred and becomes the owner; later callers join the
        // existing one.
        val (deferred, owner) = mutex.withLock {
            val existing = inFlight
            if (existing != null) {
                existing to false
            } else {
                val inFlightDeferred = CompletableDeferred<Result<String>>()
                inFlight = inFlightDeferred
                inFlightDeferred to true
            }
        }

        // A forced caller joining a non-forced refresh receives that result, which may be a
        // still-valid cached token.
        if (!owner) return deferred.await()

        // NonCancellable keeps the waiters from being abandoned and inFlight from being left set
        // when the owner's caller is cancelled.
        return withContext(NonCancellable) {
            try {
                val result = try {
                    doRefresh(force)
                } catch (e: CancellationException) {
                    // An inner timeout or cancellation still releases the waiters, with a failure.
                    deferred.complete(Result.failure(e))
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                }
                deferred.complete(result)
                // A session established meanwhile completed it first: its token is the answer.
                deferred.await()
            } finally {
                mutex.withLock {
                    // The identity check avoids clearing a newer deferred installed after
                    // establishSession or endSession reset inFlight.
                    if (inFlight === deferred) inFlight = null
                }
            }
        }
    }

    private suspend fun doRefresh(force: Boolean): Result<String> {
        // No stored pair means no network call is made.
        val attempt = mutex.withLock { cachedState() } ?: return unauthenticated()
        // The token is re-checked because another refresh may have finished between getToken's
        // check and this owner starting.
        if (!force && !attempt.accessTokenIsExpired()) {
            return Result.success(attempt.accessToken)
        }
        val refreshUsed = attempt.refreshToken
        // The network call runs without the lock, so other readers are not blocked.
        val outcome = authApi.refresh(refreshUsed)
        val failure = outcome.exceptionOrNull()
        return if (failure == null) {
            applyRefreshSuccess(refreshUsed, outcome.getOrThrow())
        } else {
            applyRefreshFailure(refreshUsed, failure)
        }
    }

    private suspend fun applyRefreshSuccess(refreshUsed: String, tokens: AuthTokens): Result<String> =
        mutex.withLock {
            val current = cachedState()
            when {
                // The session ended during the call, so the response is discarded rather than used
                // to restore it.
                current == null -> unauthenticated()
                // A newer session replaced the token during the call; the newer session wins.
                current.refreshToken != refreshUsed -> Result.success(current.accessToken)
                else -> {
                    try {
                        // persist sets state before saving, so a double storage failure still
                        // leaves the new tokens in memory.
                        persist(tokens)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                        // Best-effort: the fresh tokens are already in memory.
                    }
                    Result.success(tokens.accessToken)
                }
            }
        }

    private suspend fun applyRefreshFailure(refreshUsed: String, failure: Throwable): Result<String> {
        val observed = mutex.withLock { cachedState() }
        // A failure against an already-replaced token is hidden behind the current access token.
        if (observed != null && observed.refreshToken != refreshUsed) {
            return Result.success(observed.accessToken)
        }
        // Only an explicit rejection of the still-current token ends the session; other failures
        // keep the tokens.
        if (isExplicitSessionRejection(failure) && observed?.refreshToken == refreshUsed) {
            endSession(failure.sessionEndReasonFrom())
        }
        return Result.failure(failure)
    }

    override suspend fun hasSession(): Boolean = mutex.withLock { cachedState() != null }

    override suspend fun currentRefreshToken(): String? = mutex.withLock { cachedState()?.refreshToken }

    override suspend fun establishSession(tokens: AuthTokens) {
        mutex.withLock {
            persist(tokens)
            inFlight?.complete(Result.success(tokens.accessToken))
            inFlight = null
        }
    }

    override suspend fun clearSession(reason: SessionEndReason) {
        endSession(reason)
    }

    /**
     * Ends the session: clears the stored tokens, drops the in-memory state
     * and the in-flight refresh, and emits [sessionLost] only when a session
     * actually existed. [onSessionEnded] always runs, even when no tokens
     * were stored.
     */
    private suspend fun endSession(reason: SessionEndReason = SessionEndReason.Expired) {
        val hadSession = mutex.withLock {
            val had = cachedState() != null
            // Clearing under the lock stops a concurrent cachedState from reloading the old pair.
            sessionStorage.clear()
            state = null
            // Dropped without completing it; the running owner still completes it for its waiters.
            inFlight = null
            had
        }
        onSessionEnded()
        if (hadSession) _sessionLost.tryEmit(reason)
    }

    private suspend fun cachedState(): TokenState? {
        state?.let { return it }
        val access = sessionStorage.getAccessToken()
        val refresh = sessionStorage.getRefreshToken()
        // A half-stored pair counts as no session.
        if (access == null || refresh == null) {
            state = null
            return state
        }
        val refreshExpiresAt = sessionStorage.getRefreshExpiresAtEpochSeconds()
        state = TokenState(
            accessToken = access,
            refreshToken = refresh,
            refreshExpiresAtEpochSeconds = refreshExpiresAt,
        )
        return state
    }

    private suspend fun persist(tokens: AuthTokens) {
        // Converts the relative lifetime to an absolute time: for example, now 1000 plus 3600
        // gives 4600.
        val refreshExpiresAt = currentEpochSeconds() + tokens.refreshExpiresInSeconds
        state = TokenState(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            refreshExpiresAtEpochSeconds = refreshExpiresAt,
        )
        var lastFailure: Exception? = null
        // Two attempts are made; cancellation is rethrown at once, not retried.
        repeat(2) {
            try {
                saveTokens(tokens, refreshExpiresAt)
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastFailure = e
            }
        }
        // After both attempts fail, the last error reaches the caller, such as establishSession,
        // even though state is already updated.
        @Suppress("ThrowsCount")
        throw checkNotNull(lastFailure)
    }

    private suspend fun saveTokens(tokens: AuthTokens, refreshExpiresAt: Long) {
        sessionStorage.saveTokens(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            refreshExpiresAtEpochSeconds = refreshExpiresAt,
        )
    }
}
