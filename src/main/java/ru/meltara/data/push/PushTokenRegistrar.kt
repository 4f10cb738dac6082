package ru.meltara.data.push

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.PushDeviceRepository

/**
 * Keeps this device's push token registered with the backend while the user is signed in: at
 * sign-in (and at start with a session) and whenever FCM issues a new token. Signing out ends the
 * session on the backend, which drops the device's tokens with it.
 */
class PushTokenRegistrar(
    private val devices: PushDeviceRepository,
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private var job: Job? = null

    /** Starts once; later calls while running do nothing. */
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            authRepository.observeSignedIn().distinctUntilChanged().collectLatest { signedIn ->
                if (!signedIn) return@collectLatest
                PushTokens.current().onSuccess { devices.register(it) }
                PushTokens.updates.collect { devices.register(it) }
            }
        }
    }
}
