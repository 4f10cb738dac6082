/*
 * Loads the driver's earnings through the use case and publishes the result as a StateFlow of
 * Loading, Content or Error screen states, while failures during a refresh go out as one-off
 * events instead. onAppear picks a silent reload when content is already shown, so the screen is
 * not wiped, and otherwise load shows a full Loading state first.
 */
package ru.meltara.feature.orders.earnings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.earnings_load_error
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
import ru.meltara.domain.usecase.GetDriverEarningsUseCase
import ru.meltara.feature.orders.OrdersScreenEvent

class EarningsViewModel(private val getDriverEarnings: GetDriverEarningsUseCase) : ViewModel() {

    private val _uiState = MutableStateFlow(EarningsUiState())
    val state: StateFlow<EarningsUiState> = _uiState.asStateFlow()

    /**
     * Emits never suspend: up to four events wait in the buffer, and beyond that the oldest one is
     * dropped.
     */
    private val _events = MutableSharedFlow<OrdersScreenEvent>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<OrdersScreenEvent> = _events.asSharedFlow()

    /**
     * Null unless the screen currently shows Content, so it also decides whether a reload can be
     * silent.
     */
    private val currentContent: EarningsContent?
        get() = (_uiState.value.screenState as? ContentState.Content<EarningsContent>)?.data

    fun onAppear() = if (currentContent != null) load(silent = true) else load()

    fun load(silent: Boolean = false) {
        viewModelScope.launch {
            // A silent reload keeps the loaded content on screen and only marks it as refreshing
            val hadContent = silent && currentContent != null
            if (hadContent) _uiState.update { state ->
                val content = currentContent
                if (content != null) state.copy(screenState = ContentState.Content(content.copy(refreshing = true))) else state
            }
            else _uiState.update { it.copy(screenState = ContentState.Loading) }
            getDriverEarnings().fold(
                onSuccess = { data -> _uiState.update { it.copy(screenState = ContentState.Content(EarningsContent(data))) } },
                onFailure = { err ->
                    if (hadContent) {
                        _uiState.update { state ->
                            val content = currentContent
                            if (content != null) state.copy(screenState = ContentState.Content(content.copy(refreshing = false))) else state
                        }
                        _events.emit(OrdersScreenEvent.Failed(err.asAppFailure()))
                    } else {
                        _uiState.update { it.copy(screenState = ContentState.Error(err.asAppFailure().code, UiRes.string.earnings_load_error)) }
                    }
                },
            )
        }
    }
}
