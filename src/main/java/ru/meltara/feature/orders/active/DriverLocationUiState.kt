package ru.meltara.feature.orders.active

import ru.meltara.domain.model.GeoPoint

/**
 * Driver location as shown on the active order screen.
 */
sealed interface DriverLocationUiState {
    /** Waiting for a location. */
    data object Locating : DriverLocationUiState

    /** Latest known location. */
    data class Ready(val point: GeoPoint) : DriverLocationUiState

    /** Location cannot be obtained. */
    data object Unavailable : DriverLocationUiState

    /** No location state yet. */
    data object Unknown : DriverLocationUiState
}
