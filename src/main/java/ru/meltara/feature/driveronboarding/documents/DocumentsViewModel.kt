/*
 * Holds the driver's document checklist for onboarding and turns button presses into one-off UI
 * events. On creation it loads the vehicle type, that type's required document kinds and the
 * uploaded documents. It then publishes one slot per required kind through the state flow. Button
 * handlers read that state and emit notices or a continue event on the events flow, which the
 * screen collects separately from the state.
 */
package ru.meltara.feature.driveronboarding.documents

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.driver_docs_upload_unavailable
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
import ru.meltara.domain.model.DocumentKind
import ru.meltara.domain.model.DocumentSlot
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.usecase.GetDocumentsUseCase
import ru.meltara.domain.usecase.GetDriverRequirementsUseCase
import ru.meltara.domain.usecase.GetVehicleUseCase

public class DocumentsViewModel(
    private val getVehicle: GetVehicleUseCase,
    private val getRequirements: GetDriverRequirementsUseCase,
    private val getDocuments: GetDocumentsUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DocumentsUiState())
    public val state: StateFlow<DocumentsUiState> = _uiState.asStateFlow()

    /**
     * Because replay is zero, events emitted with no collector are lost. With a slow collector, up
     * to eight events queue, and further ones drop the oldest instead of suspending emit.
     */
    private val _events = MutableSharedFlow<DocumentsEvent>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    public val events: SharedFlow<DocumentsEvent> = _events.asSharedFlow()

    init {
        viewModelScope.launch { reload() }
    }

    /**
     * The kind is not used: every capture produces the same upload-unavailable notice.
     */
    public fun onCapture(kind: DocumentKind) {
        viewModelScope.launch {
            _events.emit(
                DocumentsEvent.Notice(
                    SnackbarType.Info,
                    UiRes.string.driver_docs_upload_unavailable,
                ),
            )
        }
    }

    public fun onContinue() {
        // Ignores a press while the current state does not allow continuing, so no Continue event
        // is emitted then.
        if (!_uiState.value.canContinue) return
        viewModelScope.launch { _events.emit(DocumentsEvent.Continue) }
    }

    public fun onUnavailable(reason: ButtonUnavailable) {
        viewModelScope.launch {
            val notice = when (reason) {
                ButtonUnavailable.Loading -> DocumentsEvent.Notice(
                    SnackbarType.Info,
                    UiRes.string.feedback_request_in_progress,
                )
                ButtonUnavailable.Disabled -> DocumentsEvent.Notice(
                    SnackbarType.Info,
                    UiRes.string.driver_docs_upload_unavailable,
                )
            }
            _events.emit(notice)
        }
    }

    private suspend fun reload() {
        val vehicle = getVehicle()
        // A missing vehicle falls back to Car requirements.
        val type: VehicleType = vehicle?.type ?: VehicleType.Car
        val required = getRequirements(type).requiredDocuments
        // If two documents share a kind, associateBy keeps the last one.
        val byKind = getDocuments().associateBy { it.kind }
        // Required kinds without an uploaded document get an empty slot.
        val slots = required.map { kind ->
            byKind[kind] ?: DocumentSlot(kind, null)
        }
        // Slots keep the order of the required list. With an empty list all() is true, so
        // canContinue becomes true with no slots.
        _uiState.update { state ->
            state.copy(
                slots = slots,
                canContinue = slots.all { it.isFilled },
            )
        }
    }
}
