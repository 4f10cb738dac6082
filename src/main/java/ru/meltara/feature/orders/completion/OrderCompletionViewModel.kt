/*
 * Keeps a fixed UI state built from the constructor price and turns both continue and back into
 * one Continue event. Events are emitted on a buffered SharedFlow from a viewModelScope coroutine.
 */
package ru.meltara.feature.orders.completion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.launch

class OrderCompletionViewModel(price: String) : ViewModel() {

    private val _state = MutableStateFlow(OrderCompletionUiState(price = price))
    val state: StateFlow<OrderCompletionUiState> = _state.asStateFlow()

    /**
     * There is no replay, so an event emitted with no collector is lost; up to four events queue,
     * and the oldest are dropped beyond that.
     */
    private val _events = MutableSharedFlow<OrderCompletionEvent>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<OrderCompletionEvent> = _events.asSharedFlow()

    fun onContinue() = emitContinue()

    // Going back from the completion screen finishes the flow the same way as continuing.
    fun onBack() = emitContinue()

    private fun emitContinue() {
        // With DROP_OLDEST, emit never suspends.
        viewModelScope.launch { _events.emit(OrderCompletionEvent.Continue) }
    }
}
