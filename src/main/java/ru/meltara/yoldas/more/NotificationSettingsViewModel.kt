/*
 * Holds the notification settings screen state by loading preferences once on creation and
 * applying optimistic toggle updates. State goes out through the state StateFlow, and one-off
 * failures go out through the events SharedFlow. loadPrefs and onNewOrdersToggle each capture a
 * generation number before launching. They compare it with prefsGeneration when the result arrives
 * and drop the result if a newer toggle has happened. Only onNewOrdersToggle increments the
 * counter, so a toggle invalidates a pending load but a load never invalidates a toggle.
 */
package ru.meltara.yoldas.more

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
import ru.meltara.domain.model.NotificationPreferences
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.usecase.GetNotificationPreferencesUseCase
import ru.meltara.domain.usecase.UpdateNotificationPreferencesUseCase

// Экран «Уведомления»: чтение настроек уведомлений и переключение тумблера
// с optimistic-откатом.
class NotificationSettingsViewModel(
    private val getPrefs: GetNotificationPreferencesUseCase,
    private val updatePrefs: UpdateNotificationPreferencesUseCase,
) : ViewModel() {

    /**
     * Single source of screen state; every change goes through update, so fields written by
     * different coroutines are not lost.
     */
    private val _state = MutableStateFlow(NotificationSettingsUiState())
    val state: StateFlow<NotificationSettingsUiState> = _state.asStateFlow()

    /**
     * Buffers up to 8 failure events without suspending emit and drops the oldest on overflow;
     * with no replay, only collectors active at emit time see an event.
     */
    private val _events = MutableSharedFlow<NotificationSettingsEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<NotificationSettingsEvent> = _events.asSharedFlow()

    // Инвалидация снимка для in-flight операций. Каждое переключение увеличивает
    // счётчик ДО launch → ответы устаревших запросов тихо выбрасываются, не
    // перетирая свежее состояние.
    private var prefsGeneration = 0

    init {
        loadPrefs()
    }

    private fun loadPrefs() {
        // Captured before launch so that a toggle made before the response arrives makes the
        // loaded value stale: the load captures 0, the toggle raises it to 1, and the loaded value
        // is ignored instead of overwriting the user's choice.
        val generation = prefsGeneration
        viewModelScope.launch {
            _state.update { it.copy(prefsLoading = true) }
            getPrefs()
                .onSuccess { prefs ->
                    if (generation == prefsGeneration) {
                        _state.update {
                            it.copy(
                                prefsLoading = false,
                                newAvailableOrdersEnabled = prefs.newAvailableOrdersEnabled,
                            )
                        }
                    }
                }
                .onFailure { e ->
                    if (generation == prefsGeneration) {
                        _state.update { it.copy(prefsLoading = false) }
                        // Emitted after the state update, so the loading flag is already cleared
                        // when the UI reacts to the failure.
                        _events.emit(NotificationSettingsEvent.Failed(e.asAppFailure()))
                    }
                }
        }
    }

    // Optimistic toggle: мгновенно переключаем UI, отправляем обновление; на успехе
    // берём значение из ответа, на ошибке откатываем и репортим. Второй тап во время
    // in-flight обновления игнорируется (см. prefsUpdating + early-return ниже).
    fun onNewOrdersToggle(checked: Boolean) {
        if (_state.value.prefsUpdating) return
        // Captured before the request so that a failure restores the value shown at tap time.
        val previous = _state.value.newAvailableOrdersEnabled
        // Re-selecting the current value sends no request and leaves the generation untouched.
        if (previous == checked) return
        // Сигнал in-flight load'у, что его данные больше не актуальны.
        prefsGeneration++
        val myGen = prefsGeneration
        viewModelScope.launch {
            _state.update { it.copy(newAvailableOrdersEnabled = checked, prefsUpdating = true) }
            updatePrefs(NotificationPreferences(checked))
                .onSuccess { prefs ->
                    if (myGen == prefsGeneration) {
                        // The response value wins over the optimistic one: tapping on but getting
                        // false back shows off.
                        _state.update {
                            it.copy(
                                newAvailableOrdersEnabled = prefs.newAvailableOrdersEnabled,
                                prefsUpdating = false,
                            )
                        }
                    }
                }
                .onFailure { e ->
                    if (myGen == prefsGeneration) {
                        _state.update {
                            it.copy(newAvailableOrdersEnabled = previous, prefsUpdating = false)
                        }
                        _events.emit(NotificationSettingsEvent.Failed(e.asAppFailure()))
                    }
                }
        }
    }
}
