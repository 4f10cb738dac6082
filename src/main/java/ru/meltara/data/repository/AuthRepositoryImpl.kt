/*
 * Implements sign-in by phone and one-time code over BackendClient and keeps a signed-in flag for
 * observers. The unauthenticated steps (code request, sign-in, logout) go through open, and the
 * token-bearing ones go through call. After sign-in the tokens go to AuthSessionManager, the phone
 * goes to the cache, and every observed topic is invalidated. onSessionEnded resets the flag and
 * wipes the whole cache, phone included.
 */
package ru.meltara.data.repository

import android.content.SharedPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import ru.meltara.auth.AuthSessionManager
import ru.meltara.auth.AuthTokens
import ru.meltara.auth.SessionEndReason
import ru.meltara.data.remote.BackendClient
import ru.meltara.data.remote.resultOf
import ru.meltara.domain.model.AccountProfile
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.SessionLostCause
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.grpc.BackendApi
import ru.meltara.grpc.CodeRequest
import ru.meltara.grpc.RefreshRequest
import ru.meltara.grpc.SignInRequest

/** Sign-in by phone and one-time code; the session itself is [AuthSessionManager]'s. */
class AuthRepositoryImpl(
    private val client: BackendClient,
    private val session: AuthSessionManager,
    private val cache: SharedPreferences,
) : AuthRepository {
    /**
     * Null means not yet known. The first observer fills it from the session through
     * compareAndSet, so a true or false already set by signIn or onSessionEnded is never
     * overwritten.
     */
    private val signedIn = MutableStateFlow<Boolean?>(null)

    override suspend fun hasSession(): Boolean = session.hasSession()

    override fun observeSignedIn(): Flow<Boolean> = signedIn
        .onStart { signedIn.compareAndSet(null, session.hasSession()) }
        .filterNotNull()
        .distinctUntilChanged()

    override fun sessionLost(): Flow<SessionLostCause> =
        session.sessionLost.map { enumOr(it.name, SessionLostCause.Expired) }

    /** Called by the session manager whenever a session ends: the signed-in user's caches go. */
    fun onSessionEnded() {
        signedIn.value = false
        cache.edit().clear().apply()
    }

    override suspend fun currentPhone(): PhoneNumber? = cache.getString(PHONE, null)?.let(::PhoneNumber)

    override suspend fun accountProfile(): Result<AccountProfile> = resultOf {
        val worker = client.call(BackendApi.getWorker, Unit)
        // Keeps only the digits of the backend phone, so "+7 (900) 123-45-67" becomes
        // "79001234567".
        AccountProfile(PhoneNumber(worker.phone.filter(Char::isDigit)), worker.payAgreementAccepted)
    }

    override suspend fun requestCode(phone: PhoneNumber): Result<Int> = resultOf {
        client.open(BackendApi.requestCode, CodeRequest("+${phone.digits}", session.deviceId)).cooldownSeconds
    }

    override suspend fun signIn(phone: PhoneNumber, code: String): Result<Unit> = resultOf {
        val tokens = client.open(BackendApi.signIn, SignInRequest("+${phone.digits}", code, session.deviceId)).tokens
        session.establishSession(AuthTokens(tokens.accessToken, tokens.refreshToken, tokens.refreshExpiresInSeconds))
        cache.edit().putString(PHONE, phone.digits).apply()
        signedIn.value = true
        client.invalidate(*BackendClient.ALL)
    }

    /** Signs out here even when the backend cannot be told. */
    override suspend fun logout(): Result<Unit> = resultOf {
        // The backend logout result is caught and ignored, so a failed call still falls through to
        // clearSession. Without a stored refresh token, no call is made at all.
        session.currentRefreshToken()?.let { token ->
            resultOf { client.open(BackendApi.logout, RefreshRequest(token, session.deviceId)) }
        }
        session.clearSession(SessionEndReason.SignedOut)
    }

    override suspend fun deleteAccount(): Result<Unit> = resultOf {
        client.call(BackendApi.deleteAccount, Unit)
        // The session is cleared only after the backend accepts the deletion; a failed call leaves
        // the user signed in.
        session.clearSession(SessionEndReason.SignedOut)
    }

    private companion object {
        const val PHONE = "phone"
    }
}
