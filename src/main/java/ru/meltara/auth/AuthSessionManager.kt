package ru.meltara.auth

import kotlinx.coroutines.flow.Flow

/** Holds the signed-in session's tokens and hands a valid access token to every backend call. */
interface AuthSessionManager {
    val deviceId: String
    val sessionLost: Flow<SessionEndReason>

    suspend fun getToken(): Result<String>

    suspend fun refreshToken(): Result<String>

    suspend fun hasSession(): Boolean

    suspend fun currentRefreshToken(): String?

    suspend fun establishSession(tokens: AuthTokens)

    suspend fun clearSession(reason: SessionEndReason)
}

/** The backend's token endpoint. */
interface AuthApi {
    suspend fun refresh(refreshToken: String): Result<AuthTokens>
}

data class AuthTokens(
    val accessToken: String,
    val refreshToken: String,
    val refreshExpiresInSeconds: Long,
)

/** Why a session ended: refused or expired tokens, a suspended account, a banned device, or sign-out. */
enum class SessionEndReason { Expired, AccountSuspended, DeviceBanned, SignedOut }
