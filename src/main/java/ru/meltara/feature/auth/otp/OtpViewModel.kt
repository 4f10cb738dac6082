/*
 * Drives the sign-in code screen through one OtpUiState flow and a stream of one-shot events. A
 * resend countdown starts from the cooldown given at creation and restarts from the cooldown each
 * new code returns. Confirm sends the entered code. Some failures become an inline field error,
 * and any other failure becomes a Failed event. Every state change goes through update, so each
 * change applies to the latest state.
 */
package ru.meltara.feature.auth.otp

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.auth_otp_empty
import com.aspan.ui.auth_otp_invalid
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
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
import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.usecase.RequestLoginCodeUseCase
import ru.meltara.domain.usecase.SignInUseCase

/** [resendInSeconds] counts down to zero, when a new code may be asked for. */
internal data class OtpUiState(
    val code: String = "",
    val error: StringResource? = null,
    val loading: Boolean = false,
    val resending: Boolean = false,
    val resendInSeconds: Int = 0,
)

internal sealed interface OtpEvent {
    data class SignedIn(val destination: StartupDestination) : OtpEvent
    data class Failed(val failure: AppFailure) : OtpEvent
}

/** Signs in with the code sent to [phone], and sends a new one once the cooldown is over. */
internal class OtpViewModel(
    private val phone: String,
    cooldownSeconds: Int,
    private val signIn: SignInUseCase,
    private val requestCode: RequestLoginCodeUseCase,
) : ViewModel() {
    private val _state = MutableStateFlow(OtpUiState())
    val state: StateFlow<OtpUiState> = _state.asStateFlow()

    private val _events = MutableSharedFlow<OtpEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<OtpEvent> = _events.asSharedFlow()

    /**
     * Only one countdown may run. If an old loop were left running, two loops would each subtract
     * one every second.
     */
    private var countdown: Job? = null

    init {
        startCountdown(cooldownSeconds)
    }

    fun onCodeChange(value: String) {
        // Keeps digits only and at most CODE_LENGTH of them, so "12-34 567" becomes "123456". Any
        // shown error is cleared while the driver types.
        _state.update { it.copy(code = value.filter(Char::isDigit).take(CODE_LENGTH), error = null) }
    }

    fun onConfirm() {
        val current = _state.value
        if (current.loading) return
        // Since the code holds only digits, isBlank is true only for an empty code.
        if (current.code.isBlank()) {
            _state.update { it.copy(error = UiRes.string.auth_otp_empty) }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            // On success the screen stays busy: the app is switching to the destination's graph.
            signIn(phone, current.code)
                .onSuccess { destination -> _events.emit(OtpEvent.SignedIn(destination)) }
                .onFailure { error ->
                    // The backend refuses a wrong or expired code as a plain invalid argument,
                    // which reaches here as no known failure.
                    val failure = error.asAppFailure()
                    // An IllegalArgumentException shows the empty-code message; an unknown failure
                    // shows the invalid-code message. Any other known failure gets no inline
                    // message and goes out as an event instead.
                    val message = when {
                        error is IllegalArgumentException -> UiRes.string.auth_otp_empty
                        failure == AppFailure.Unknown -> UiRes.string.auth_otp_invalid
                        else -> null
                    }
                    // On failure loading is cleared, so the driver can edit the code and try
                    // again.
                    _state.update { it.copy(loading = false, error = message) }
                    // A failure is reported either as the inline error or as an event, never as
                    // both.
                    if (message == null) _events.emit(OtpEvent.Failed(failure))
                }
        }
    }

    fun onResend() {
        val current = _state.value
        // Resend is refused while the countdown runs, while a resend is already in progress, or
        // while sign-in is loading.
        if (current.resendInSeconds > 0 || current.resending || current.loading) return
        viewModelScope.launch {
            _state.update { it.copy(resending = true) }
            requestCode(phone)
                .onSuccess { cooldown ->
                    _state.update { it.copy(resending = false, code = "", error = null) }
                    startCountdown(cooldown)
                }
                .onFailure { error ->
                    _state.update { it.copy(resending = false) }
                    _events.emit(OtpEvent.Failed(error.asAppFailure()))
                }
        }
    }

    private fun startCountdown(seconds: Int) {
        countdown?.cancel()
        // A negative cooldown is clamped, so -5 becomes 0 and the loop ends at once.
        _state.update { it.copy(resendInSeconds = seconds.coerceAtLeast(0)) }
        countdown = viewModelScope.launch {
            // Starting from 3, the value goes to 2, 1 and then 0 at one-second steps, and the loop
            // stops at 0.
            while (_state.value.resendInSeconds > 0) {
                delay(1_000)
                _state.update { it.copy(resendInSeconds = it.resendInSeconds - 1) }
            }
        }
    }

    private companion object {
        /**
         * This is the longest code onCodeChange will keep.
         */
        const val CODE_LENGTH = 6
    }
}
