package ru.meltara.domain.model

import java.io.IOException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.TimeoutCancellationException

/** Stable code of a failure; the UI maps it to a message. */
enum class AppFailureCode {
    SessionExpired,
    AccountSuspended,
    DeviceBanned,
    ConcurrentUpdate,
    FieldLocked,
    LocationPermissionDenied,
    NotFound,
    WorkerOnboardingRequired,
    Network,
    Unknown,
}

/**
 * A failure the app knows how to present. It is a Throwable so it travels in Result.failure and
 * can be thrown; no stack trace is kept.
 */
sealed class AppFailure(val code: AppFailureCode) : RuntimeException(code.name, null, false, false) {
    data object SessionExpired : AppFailure(AppFailureCode.SessionExpired)
    data object AccountSuspended : AppFailure(AppFailureCode.AccountSuspended)
    data object DeviceBanned : AppFailure(AppFailureCode.DeviceBanned)

    /** The record changed on the server since it was read; re-read before editing again. */
    data object ConcurrentUpdate : AppFailure(AppFailureCode.ConcurrentUpdate)

    /** A field is locked by an identity/compliance check and cannot be changed. */
    data object FieldLocked : AppFailure(AppFailureCode.FieldLocked)
    data object LocationPermissionDenied : AppFailure(AppFailureCode.LocationPermissionDenied)
    data object NotFound : AppFailure(AppFailureCode.NotFound)
    data object WorkerOnboardingRequired : AppFailure(AppFailureCode.WorkerOnboardingRequired)
    data object Network : AppFailure(AppFailureCode.Network)
    data object Unknown : AppFailure(AppFailureCode.Unknown)
}

/**
 * The AppFailure this throwable stands for: the first AppFailure in its cause chain, else Network
 * for I/O errors and timeouts anywhere in the chain, else Unknown.
 */
fun Throwable.asAppFailure(): AppFailure {
    val chain = generateSequence(this) { it.cause.takeIf { cause -> cause !== it } }.take(16).toList()
    chain.firstOrNull { it is AppFailure }?.let { return it as AppFailure }
    return if (chain.any { it is IOException || it is TimeoutException || it is TimeoutCancellationException }) {
        AppFailure.Network
    } else {
        AppFailure.Unknown
    }
}
