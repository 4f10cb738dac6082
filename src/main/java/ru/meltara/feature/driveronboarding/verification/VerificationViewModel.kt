/*
 * Loads the verification status and reasons into a state flow as soon as the view model is
 * created, and turns the close and fix clicks into one-shot events for the screen to collect. The
 * screen reads `state` for display and collects `events` for navigation.
 */
package ru.meltara.feature.driveronboarding.verification

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.meltara.domain.model.Verification
import ru.meltara.domain.usecase.GetVerificationUseCase

/** Верификация документов: показывает найденные причины, по нажатию «Исправить» уводит в документы. */
internal class VerificationViewModel(private val getVerification: GetVerificationUseCase) : ViewModel() {

    private val _uiState = MutableStateFlow(VerificationUiState())
    val state: StateFlow<VerificationUiState> = _uiState.asStateFlow()

    /**
     * One extra buffer slot with drop-oldest means `emit` never suspends. With no replay, an event
     * emitted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<VerificationEvent>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<VerificationEvent> = _events.asSharedFlow()

    init {
        viewModelScope.launch { refresh() }
    }

    private suspend fun refresh() {
        val verification: Verification = getVerification()
        // Only status and reasons are replaced, so any other fields in the state keep their
        // current values.
        _uiState.update { it.copy(status = verification.status, reasons = verification.reasons) }
    }

    fun onClose() {
        // Status is read again at click time, so a decision made while the screen was open is
        // the one handed on.
        viewModelScope.launch { refresh(); _events.emit(VerificationEvent.Closed(_uiState.value.status)) }
    }

    fun onFix() {
        // Unlike `onClose`, this emits at once without fetching the verification again.
        viewModelScope.launch { _events.emit(VerificationEvent.FixDocuments) }
    }
}
