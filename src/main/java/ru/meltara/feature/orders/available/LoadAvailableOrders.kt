package ru.meltara.feature.orders.available

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.orders_load_error

import kotlinx.coroutines.flow.update

import ru.meltara.domain.model.asAppFailure

/** Fetches the offer snapshot and releases the single-flight guard when done. */
internal class LoadAvailableOrders(
    private val silent: Boolean,
    private val viewModel: AvailableOrdersViewModel,
) {
    /**
     * loadInFlight is cleared on every exit path, including failure and cancellation.
     */
    suspend fun run() {
        // A silent refresh keeps the current content on screen while a fresh one loads.
        val showing = silent && viewModel._uiState.value.screenState.keepsContent()
        // If silent and the content is kept, screenState stays and isRefreshing becomes true;
        // otherwise the screen shows Loading and isRefreshing is false.
        viewModel._uiState.update {
            it.copy(
                screenState = if (showing) it.screenState else ContentState.Loading,
                refreshing = showing,
            )
        }
        try {
            // A failure returned as a value goes to onFailure; a thrown exception skips both
            // branches and goes straight to finally.
            viewModel.getAvailableOrders().fold(
                onSuccess = { viewModel.applySnapshot(it) },
                onFailure = { error ->
                    val failure = error.asAppFailure()
                    if (showing) {
                        // Keep the content on screen; only stop the refresh indicator.
                        viewModel._uiState.update { it.copy(refreshing = false) }
                    } else {
                        // With no content to keep, the failure replaces the screen with an Error
                        // state carrying its code.
                        viewModel._uiState.update {
                            it.copy(
                                screenState = ContentState.Error(failure.code, UiRes.string.orders_load_error),
                                refreshing = false,
                            )
                        }
                    }
                },
            )
        } finally {
            // `finally` so a CancellationException cannot leave the single-flight guard set.
            viewModel.loadInFlight = false
            // Also clear isRefreshing here so the indicator is not left on if the call throws.
            viewModel._uiState.update { it.copy(refreshing = false) }
        }
    }
}
