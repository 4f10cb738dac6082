/*
 * Turns the location repository into a state flow of the driver's position.
 */
package ru.meltara.feature.nogaimap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.repository.LocationRepository

/** The driver's position for the map: null until known, and while location is not permitted. */
class NogaiMapViewModel(
    private val location: LocationRepository,
) : ViewModel() {

    val driver: StateFlow<GeoPoint?> = flow {
        // Without permission the flow ends at once, so the state stays null.
        if (!location.hasPermission()) return@flow
        // A failed one-off position is skipped; live updates follow either way.
        location.current().onSuccess { emit(it) }
        emitAll(location.updates())
    }
        .catch { }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)
}
