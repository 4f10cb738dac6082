/*
 * Holds the registration review screen's state in a state flow and sends one-off effects through a
 * shared flow. On creation it loads the review summary into that state. The submit path sets a
 * submitting flag, calls the verification use case, clears the flag and then emits either a
 * success or a failure event. The edit and unavailable-button handlers only emit events.
 */
package ru.meltara.feature.driveronboarding.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_request_in_progress
import com.aspan.ui.orders_load_error
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.usecase.GetRegistrationReviewUseCase
import ru.meltara.domain.usecase.SubmitVerificationUseCase

/**
 * ViewModel экрана проверки регистрации.
 *
 * Владеет состоянием и действиями, экран только рендерит [state] и дёргает методы.
 * Загружает сводку регистрации, отправляет данные на проверку и выдаёт
 * одноразовые события в [events].
 */
internal class ReviewViewModel(
    private val getReview: GetRegistrationReviewUseCase,
    private val submitVerification: SubmitVerificationUseCase,
) : ViewModel() {

    /**
     * A single flow holds both the load result and the submitting flag; each change uses copy
     * inside update, so changing one field keeps the other.
     */
    private val _uiState = MutableStateFlow(ReviewUiState())

    /** Состояние экрана проверки. */
    val state: StateFlow<ReviewUiState> = _uiState.asStateFlow()

    /**
     * There is no replay, so events emitted while nothing collects are lost. Up to 8 pending
     * events are buffered, so emit never suspends; a ninth overwrites the oldest.
     */
    private val _events = MutableSharedFlow<ReviewEvent>(
        extraBufferCapacity = EVENTS_BUFFER,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Одноразовые эффекты: переход к редактированию, результат отправки, уведомления. */
    val events: SharedFlow<ReviewEvent> = _events.asSharedFlow()

    init {
        // The default Loading state is shown until this first load finishes.
        loadReview()
    }

    /** Перезагрузка проверки с экрана ошибки. */
    fun retryLoad() = loadReview()

    /** Редактирование секции: событие хосту. */
    fun onEdit(step: RegistrationStep) {
        viewModelScope.launch {
            _events.emit(ReviewEvent.Edit(step))
        }
    }

    /** Отправка данных на проверку. */
    fun onSubmit() {
        viewModelScope.launch {
            // The flag is cleared in both branches below, so it never stays set after a result
            // arrives.
            _uiState.update { it.copy(submitting = true) }
            submitVerification()
                .onSuccess {
                    _uiState.update { it.copy(submitting = false) }
                    // The flag is cleared before the event is emitted, so the host sees an idle
                    // button when it reacts.
                    _events.emit(ReviewEvent.Submitted)
                }
                .onFailure { error ->
                    _uiState.update { it.copy(submitting = false) }
                    _events.emit(ReviewEvent.Failed(error.asAppFailure()))
                }
        }
    }

    /**
     * Сообщение о неактивной кнопке; отправляется только для [ButtonUnavailable.Loading].
     */
    fun onUnavailable(reason: ButtonUnavailable) {
        // Any other reason returns without emitting anything.
        if (reason != ButtonUnavailable.Loading) return
        viewModelScope.launch {
            _events.emit(ReviewEvent.Notice(SnackbarType.Info, UiRes.string.feedback_request_in_progress))
        }
    }

    private fun loadReview() {
        viewModelScope.launch {
            // Resetting to Loading lets a retry from the error screen show the loading state
            // again.
            _uiState.update { it.copy(screenState = ContentState.Loading) }
            // An exception from the use case becomes an Error state that carries the failure's
            // code and a fixed load-error message.
            runCatching { getReview() }
                .onSuccess { review ->
                    _uiState.update { it.copy(screenState = ContentState.Content(review)) }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            screenState = ContentState.Error(
                                code = error.asAppFailure().code,
                                message = UiRes.string.orders_load_error,
                            ),
                        )
                    }
                }
        }
    }

    private companion object {
        const val EVENTS_BUFFER = 8
    }
}
