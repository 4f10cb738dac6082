package ru.meltara.grpc

import io.grpc.ManagedChannel
import io.grpc.Status
import io.grpc.okhttp.OkHttpChannelBuilder

/**
 * Where the app's backend listens. [resolve] reads `host:port` from the `yoldas.backend` system
 * property or the `YOLDAS_BACKEND` environment variable and falls back to this machine.
 */
data class GrpcClientConfig(
    val appName: String = "",
    val host: String = "localhost",
    val port: Int = DEFAULT_PORT,
) {
    fun newChannel(): ManagedChannel =
        OkHttpChannelBuilder.forAddress(host, port).usePlaintext().userAgent(appName).build()

    companion object {
        const val DEFAULT_PORT = 50051
        const val SETTING = "yoldas.backend"

        fun resolve(): GrpcClientConfig {
            val setting = System.getProperty(SETTING) ?: System.getenv("YOLDAS_BACKEND")
            if (setting.isNullOrBlank()) return GrpcClientConfig()
            val port = setting.substringAfterLast(':', "").toIntOrNull()
            return GrpcClientConfig(
                host = if (port == null) setting else setting.substringBeforeLast(':').ifBlank { "localhost" },
                port = port ?: DEFAULT_PORT,
            )
        }
    }
}

/** Reasons the backend puts in a failed call's status description. */
object Reasons {
    const val SESSION_EXPIRED = "session_expired"
    const val TOKEN_EXPIRED = "token_expired"
    const val ACCOUNT_SUSPENDED = "account_suspended"
    const val DEVICE_BANNED = "device_banned"
    const val INVALID_CODE = "invalid_code"
    const val ONBOARDING_REQUIRED = "worker_onboarding_required"
    const val FIELD_LOCKED = "field_locked"
}

/**
 * True when the backend has refused the session itself (unknown, expired or revoked tokens, a
 * suspended account or a banned device), as opposed to a network or server fault.
 */
fun isExplicitSessionRejection(t: Throwable): Boolean {
    val status = Status.fromThrowable(t)
    return status.code == Status.Code.UNAUTHENTICATED ||
        status.code == Status.Code.PERMISSION_DENIED &&
        status.description in setOf(Reasons.ACCOUNT_SUSPENDED, Reasons.DEVICE_BANNED)
}
