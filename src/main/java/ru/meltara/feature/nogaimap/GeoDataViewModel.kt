/*
 * Passes the geo data manager's region list through unchanged and runs install and remove requests
 * in the view model scope. It tracks the region ids with a request running and reports failures as
 * AppFailure on a shared flow without replay.
 */
package ru.meltara.feature.nogaimap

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
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.asAppFailure
import ru.meltara.maps.GeoRegion
import ru.meltara.maps.NogaiGeoDataManager

/** Offline geo data: the map engine's regions, each installed or removed on request. */
class GeoDataViewModel(
    private val manager: NogaiGeoDataManager,
) : ViewModel() {

    val regions: StateFlow<List<GeoRegion>> = manager.regions

    /** Ids of the regions being installed or removed. */
    private val _busy = MutableStateFlow(emptySet<String>())
    val busy: StateFlow<Set<String>> = _busy.asStateFlow()

    /**
     * Holds up to 8 failures for a slow collector; past that the oldest is dropped.
     */
    private val _failures = MutableSharedFlow<AppFailure>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val failures: SharedFlow<AppFailure> = _failures.asSharedFlow()

    fun onInstall(id: String) = run(id) { manager.install(id) }

    fun onRemove(id: String) = run(id) { manager.remove(id) }

    private fun run(id: String, action: suspend () -> Unit) {
        // One request a region at a time.
        if (id in _busy.value) return
        // The id is marked busy before launching, so a second call for the same region is rejected
        // by the check above.
        _busy.update { it + id }
        viewModelScope.launch {
            try {
                action()
            } catch (e: Exception) {
                _failures.emit(e.asAppFailure())
            } finally {
                // Runs after success or failure alike, so the region's button stops spinning
                // either way.
                _busy.update { it - id }
            }
        }
    }
}
