/*
 * Runs the account deletion once per confirmation and reports the outcome as a one-shot event. The
 * deleting flag stays true from the tap until the request settles, and the screen uses it to lock
 * its controls.
 */
package ru.meltara.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.usecase.DeleteAccountUseCase

sealed interface DeleteAccountEvent {
    data object Deleted : DeleteAccountEvent
    data class Failed(val failure: AppFailure) : DeleteAccountEvent
}

/** Deletes the account on the backend, which also ends the session. */
class DeleteAccountViewModel(
    private val deleteAccount: DeleteAccountUseCase,
) : ViewModel() {

    private val _deleting = MutableStateFlow(false)
    val deleting: StateFlow<Boolean> = _deleting.asStateFlow()

    /**
     * With eight extra slots and DROP_OLDEST, emit never suspends. Because there is no replay, an
     * event emitted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<DeleteAccountEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<DeleteAccountEvent> = _events.asSharedFlow()

    fun onConfirm() {
        // Repeat taps while the request runs are ignored.
        if (_deleting.value) return
        _deleting.value = true
        viewModelScope.launch {
            try {
                deleteAccount()
                    .onSuccess { _events.emit(DeleteAccountEvent.Deleted) }
                    .onFailure { _events.emit(DeleteAccountEvent.Failed(it.asAppFailure())) }
            } finally {
                _deleting.value = false
            }
        }
    }
}
