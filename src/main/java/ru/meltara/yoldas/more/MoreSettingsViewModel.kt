/*
 * Runs the logout action for the settings screen. One loggingOut flag in the state flow marks a
 * logout in progress, and failures and notices go out as one-shot events. onLogout sets the flag
 * for the length of its coroutine, and onUnavailable reads it to decide whether to show the
 * in-progress notice.
 */
package ru.meltara.yoldas.more

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_request_in_progress
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.usecase.LogoutUseCase

class MoreSettingsViewModel(
    private val logout: LogoutUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(MoreSettingsUiState())
    val state: StateFlow<MoreSettingsUiState> = _uiState.asStateFlow()

    /**
     * With replay 0, events emitted while nothing collects are dropped; up to 8 buffered events
     * let emit return without suspending, and past that the oldest is discarded.
     */
    private val _events = MutableSharedFlow<MoreSettingsEvent>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<MoreSettingsEvent> = _events.asSharedFlow()

    fun onLogout() {
        // Ignores taps while a logout is already marked in progress.
        if (_uiState.value.loggingOut) return
        viewModelScope.launch {
            _uiState.update { it.copy(loggingOut = true) }
            try {
                // A failed result is turned into an AppFailure and sent as a Failed event; success
                // emits nothing.
                logout().onFailure { t ->
                    _events.emit(MoreSettingsEvent.Failed(t.asAppFailure()))
                }
            } finally {
                // Runs even when logout throws or the scope is cancelled, so the flag does not
                // stay true.
                _uiState.update { it.copy(loggingOut = false) }
            }
        }
    }

    fun onUnavailable(reason: ButtonUnavailable) {
        // Shows the notice only for a Loading reason or while a logout runs; any other reason
        // returns without an event.
        if (reason != ButtonUnavailable.Loading && !_uiState.value.loggingOut) return
        viewModelScope.launch {
            _events.emit(
                MoreSettingsEvent.Notice(
                    type = SnackbarType.Info,
                    text = UiRes.string.feedback_request_in_progress,
                ),
            )
        }
    }
}
