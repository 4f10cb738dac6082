package ru.meltara.domain.usecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import ru.meltara.domain.model.AccountProfile
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.AppearanceMode
import ru.meltara.domain.model.ConnectivityStatus
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.RegistrationProgress
import ru.meltara.domain.model.SessionLostCause
import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.repository.AppPreferencesRepository
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.ConnectivityRepository
import ru.meltara.domain.repository.WorkerCacheRepository
import ru.meltara.domain.repository.WorkerProfileRepository

class ObserveAppearanceModeUseCase(private val preferences: AppPreferencesRepository) {
    operator fun invoke(): Flow<AppearanceMode> = preferences.observeAppearanceMode()
}

class ObserveConnectivityUseCase(private val connectivity: ConnectivityRepository) {
    operator fun invoke(): Flow<ConnectivityStatus> = connectivity.observe()
}

/** Refreshes the worker cache each time the connection comes back (not on the first Online). */
class RefreshWorkerCacheOnReconnectUseCase(
    private val connectivity: ConnectivityRepository,
    private val cache: WorkerCacheRepository,
) {
    /** Emits the refresh result after every reconnect. */
    fun observe(): Flow<Result<Unit>> = flow {
        var wasDown = false
        connectivity.observe().collect { status ->
            if (status != ConnectivityStatus.Online) {
                wasDown = true
            } else if (wasDown) {
                wasDown = false
                emit(cache.refresh())
            }
        }
    }
}

class ObserveSessionLostUseCase(private val auth: AuthRepository) {
    operator fun invoke(): Flow<SessionLostCause> = auth.sessionLost()
}

class LogoutUseCase(private val auth: AuthRepository) {
    suspend operator fun invoke(): Result<Unit> = auth.logout()
}

class DeleteAccountUseCase(private val auth: AuthRepository) {
    suspend operator fun invoke(): Result<Unit> = auth.deleteAccount()
}

class GetAccountProfileUseCase(private val auth: AuthRepository) {
    suspend operator fun invoke(): Result<AccountProfile> = auth.accountProfile()
}

class MarkOnboardingSeenUseCase(private val preferences: AppPreferencesRepository) {
    suspend operator fun invoke() = preferences.markOnboardingSeen()
}

/** Sends a login code to a typed phone; the value is the resend cooldown in seconds. */
class RequestLoginCodeUseCase(private val auth: AuthRepository) {
    suspend operator fun invoke(phone: String): Result<Int> {
        val number = PhoneNumber.parse(phone) ?: return Result.failure(IllegalArgumentException("phone"))
        return auth.requestCode(number)
    }
}

/** Signs in with the code and tells where the app continues. */
class SignInUseCase(
    private val auth: AuthRepository,
    private val resolveStartup: ResolveStartupDestinationUseCase,
) {
    suspend operator fun invoke(phone: String, code: String): Result<StartupDestination> {
        val number = PhoneNumber.parse(phone) ?: return Result.failure(IllegalArgumentException("phone"))
        if (code.isBlank()) return Result.failure(IllegalArgumentException("code"))
        return auth.signIn(number, code.trim()).map { resolveStartup() }
    }
}

/**
 * Without a session: the intro until it was seen, then the phone login. With one: the main shell
 * for an approved worker, else the registration step the progress points at. When progress cannot
 * be read, a missing worker profile starts registration, a lost session goes to login, and
 * anything else (offline) opens the main shell, whose screens recover.
 */
class ResolveStartupDestinationUseCase(
    private val auth: AuthRepository,
    private val preferences: AppPreferencesRepository,
    private val worker: WorkerProfileRepository,
) {
    suspend operator fun invoke(): StartupDestination {
        if (!auth.hasSession()) {
            return if (preferences.isOnboardingSeen()) StartupDestination.Phone else StartupDestination.Onboarding
        }
        val progress = worker.registrationProgress().getOrElse { error ->
            return when (error.asAppFailure()) {
                AppFailure.WorkerOnboardingRequired -> StartupDestination.Registration(RegistrationProgress())
                AppFailure.SessionExpired, AppFailure.AccountSuspended, AppFailure.DeviceBanned -> StartupDestination.Phone
                else -> StartupDestination.Main
            }
        }
        return if (progress.verification == VerificationStatus.Approved) {
            StartupDestination.Main
        } else {
            StartupDestination.Registration(progress)
        }
    }
}
