package ru.meltara.data.auth

import android.content.SharedPreferences
import io.grpc.Status
import java.util.Base64
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import ru.meltara.auth.SessionEndReason
import ru.meltara.grpc.Reasons
import ru.meltara.grpc.WireJson

/** Where the session's tokens are kept between app starts. */
interface SessionStorage {
    suspend fun getAccessToken(): String?

    suspend fun getRefreshToken(): String?

    suspend fun getRefreshExpiresAtEpochSeconds(): Long?

    suspend fun saveTokens(accessToken: String, refreshToken: String, refreshExpiresAtEpochSeconds: Long)

    suspend fun clear()
}

/** [SessionStorage] in the app's private preferences on the device. */
class PrefsSessionStorage(private val prefs: SharedPreferences) : SessionStorage {
    override suspend fun getAccessToken(): String? = prefs.getString(ACCESS, null)

    override suspend fun getRefreshToken(): String? = prefs.getString(REFRESH, null)

    override suspend fun getRefreshExpiresAtEpochSeconds(): Long? =
        prefs.getLong(REFRESH_EXPIRES, -1).takeIf { it >= 0 }

    override suspend fun saveTokens(accessToken: String, refreshToken: String, refreshExpiresAtEpochSeconds: Long) {
        check(
            prefs.edit()
                .putString(ACCESS, accessToken)
                .putString(REFRESH, refreshToken)
                .putLong(REFRESH_EXPIRES, refreshExpiresAtEpochSeconds)
                .commit(),
        ) { "tokens not saved" }
    }

    override suspend fun clear() {
        prefs.edit().remove(ACCESS).remove(REFRESH).remove(REFRESH_EXPIRES).commit()
    }

    private companion object {
        const val ACCESS = "access_token"
        const val REFRESH = "refresh_token"
        const val REFRESH_EXPIRES = "refresh_expires_at"
    }
}

data class TokenState(
    val accessToken: String,
    val refreshToken: String,
    val refreshExpiresAtEpochSeconds: Long?,
) {
    /**
     * The access token's expiry is not stored: it is the `exp` claim of the token (a JWT). A token
     * within [EXPIRY_MARGIN_SECONDS] of it counts as expired; one without a readable `exp` does not.
     */
    fun accessTokenIsExpired(): Boolean {
        val exp = runCatching {
            val payload = Base64.getUrlDecoder().decode(accessToken.split('.')[1])
            WireJson.parseToJsonElement(payload.decodeToString()).jsonObject["exp"]?.jsonPrimitive?.longOrNull
        }.getOrNull() ?: return false
        return exp - EXPIRY_MARGIN_SECONDS <= currentEpochSeconds()
    }

    private companion object {
        const val EXPIRY_MARGIN_SECONDS = 30L
    }
}

/** The failure of a token request made without a session. */
fun unauthenticated(): Result<String> =
    Result.failure(Status.UNAUTHENTICATED.withDescription(Reasons.SESSION_EXPIRED).asException())

fun currentEpochSeconds(): Long = System.currentTimeMillis() / 1000

/** The reason a backend rejection gives for ending the session. */
fun Throwable.sessionEndReasonFrom(): SessionEndReason =
    when (Status.fromThrowable(this).description) {
        Reasons.ACCOUNT_SUSPENDED -> SessionEndReason.AccountSuspended
        Reasons.DEVICE_BANNED -> SessionEndReason.DeviceBanned
        else -> SessionEndReason.Expired
    }
