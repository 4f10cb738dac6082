/*
 * Loads a worker's profile, vehicle, verification, phone and both photos in one coroutine and
 * publishes them as one snapshot through a read-only state flow. Loading starts at construction
 * and refresh can be called again; each call checks whether content is already shown to choose
 * between a visible load and a silent one. The phone falls back from the account profile to the
 * auth repository, and photos are fetched only for asset links.
 */
package ru.meltara.feature.driveronboarding.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.worker_account_load_error
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.usecase.GetAccountProfileUseCase
import ru.meltara.domain.usecase.GetDriverProfileUseCase
import ru.meltara.domain.usecase.GetVehicleUseCase
import ru.meltara.domain.usecase.GetVerificationUseCase
import ru.meltara.domain.usecase.GetWorkerMediaUseCase

/** Аккаунт исполнителя: грузит профиль, авто, верификацию, телефон и фото. */
class WorkerAccountViewModel(
    private val getProfile: GetDriverProfileUseCase,
    private val getVehicle: GetVehicleUseCase,
    private val getVerification: GetVerificationUseCase,
    private val getMedia: GetWorkerMediaUseCase,
    private val getAccountProfile: GetAccountProfileUseCase,
    private val authRepository: AuthRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(WorkerAccountUiState())
    val state: StateFlow<WorkerAccountUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /** Перечитать профиль; первый заход — экран загрузки, фоновый рефреш — без сброса и без показа ошибки. */
    fun refresh() {
        // Once a Content snapshot is on screen, a later refresh keeps it: no loading state is set,
        // and a failure leaves the old snapshot in place.
        val silent = _state.value.screenState is ContentState.Content
        if (!silent) _state.update { it.copy(screenState = ContentState.Loading) }
        viewModelScope.launch {
            // Profile, vehicle, phone and verification are read one after another; an exception
            // from any of them ends the block, so no partial snapshot is published.
            runCatching {
                val profile = getProfile()
                val vehicle = getVehicle()
                val phone = resolvePhone()
                WorkerAccountSnapshot(
                    profile,
                    vehicle,
                    getVerification(),
                    phone,
                    profile?.photoUri.downloadMedia(),
                    vehicle?.photoUri.downloadMedia(),
                )
            }
                .onSuccess { snapshot ->
                    _state.update { it.copy(screenState = ContentState.Content(snapshot)) }
                }
                .onFailure { failure ->
                    if (!silent) {
                        // Reached only when no content was shown, so Loading is replaced by an
                        // error carrying the failure's code.
                        _state.update {
                            it.copy(
                                screenState = ContentState.Error(
                                    failure.asAppFailure().code,
                                    UiRes.string.worker_account_load_error,
                                ),
                            )
                        }
                    }
                }
        }
    }

    /** Телефон: из AccountProfile, при его отсутствии — из репозитория авторизации. */
    private suspend fun resolvePhone(): PhoneNumber? {
        // A failed result or a missing phone both fall through to the auth repository.
        return getAccountProfile().getOrNull()?.phone
            ?: authRepository.currentPhone()
    }

    /** Ссылка на фото достаётся через GetWorkerMediaUseCase; работает только для asset, иначе или при ошибке null. */
    private suspend fun String?.downloadMedia(): ByteArray? =
        this
            ?.takeIf { it.startsWith("media://asset/") }
            ?.let { getMedia(it).getOrNull() }
}
