/*
 * Holds the phone step's state and turns a continue tap into a login code request. onPhoneChange
 * keeps only allowed characters and clears any error. onContinue parses the number and sets a
 * field error when it is empty or invalid; otherwise it launches the request. Success, and any
 * failure other than a validation failure, leave as events on a shared flow that the screen
 * collects. A validation failure reported by the use case is shown back in the field's error.
 */
package ru.meltara.feature.auth.phone

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.auth_phone_empty
import com.aspan.ui.auth_phone_invalid
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.usecase.RequestLoginCodeUseCase

/** [error] is the field's message: an empty or malformed number. */
internal data class PhoneUiState(
    val phone: String = "",
    val error: StringResource? = null,
    val loading: Boolean = false,
)

internal sealed interface PhoneEvent {
    /** The backend sent a code to [phone]; a new one may be asked for after [cooldownSeconds]. */
    data class CodeSent(val phone: String, val cooldownSeconds: Int) : PhoneEvent
    data class Failed(val failure: AppFailure) : PhoneEvent
}

/** Checks the typed number and asks the backend to send it a code. */
internal class PhoneViewModel(private val requestCode: RequestLoginCodeUseCase) : ViewModel() {
    private val _state = MutableStateFlow(PhoneUiState())
    val state: StateFlow<PhoneUiState> = _state.asStateFlow()

    /**
     * There is no replay, so a subscriber sees only later events. Up to 8 events wait for a slow
     * collector, and past that the oldest is dropped, so emit never suspends.
     */
    private val _events = MutableSharedFlow<PhoneEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<PhoneEvent> = _events.asSharedFlow()

    fun onPhoneChange(value: String) {
        // Keeps digits and the characters "+-() ", then cuts to 20 characters; for example "+7
        // (900) abc 123" becomes "+7 (900)  123". Any edit clears the previous error.
        _state.update { it.copy(phone = value.filter { c -> c.isDigit() || c in "+-() " }.take(MAX_LENGTH), error = null) }
    }

    fun onContinue() {
        val current = _state.value
        // Ignores calls while loading is set, so repeated taps during a request do not start
        // another one.
        if (current.loading) return
        val phone = PhoneNumber.parse(current.phone)
        if (phone == null) {
            // A blank field such as "   " gets the empty message; any other text that fails to
            // parse gets the invalid one.
            val error = if (current.phone.isBlank()) UiRes.string.auth_phone_empty else UiRes.string.auth_phone_invalid
            _state.update { it.copy(error = error) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // Both the request and the CodeSent event use the parsed number's formatted() text,
            // not the raw typed text. The success value is the cooldown in seconds.
            requestCode(phone.formatted())
                .onSuccess { cooldown ->
                    _state.update { it.copy(loading = false) }
                    _events.emit(PhoneEvent.CodeSent(phone.formatted(), cooldown))
                }
                .onFailure { error ->
                    _state.update { it.copy(loading = false) }
                    // An IllegalArgumentException from the request counts as a bad number and is
                    // shown under the field; every other failure goes to the screen as a Failed
                    // event.
                    if (error is IllegalArgumentException) {
                        _state.update { it.copy(error = UiRes.string.auth_phone_invalid) }
                    } else {
                        _events.emit(PhoneEvent.Failed(error.asAppFailure()))
                    }
                }
        }
    }

    private companion object {
        const val MAX_LENGTH = 20
    }
}
