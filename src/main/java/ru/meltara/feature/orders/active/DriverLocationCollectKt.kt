@file:JvmName("DriverLocationCollectKt")

package ru.meltara.feature.orders.active

import ru.meltara.domain.repository.LocationRepository

/**
 * Emits the current GPS fix, then streams subsequent updates on the same state channel.
 *
 * Without location permission only [DriverLocationUiState.Unavailable] is emitted.
 * Otherwise [DriverLocationUiState.Locating] is emitted first, then the current fix as
 * [DriverLocationUiState.Ready] (or [DriverLocationUiState.Unavailable] if it fails), then
 * every update as [DriverLocationUiState.Ready].
 *
 * @param location GPS source
 * @param emit sink invoked with [DriverLocationUiState] transitions
 */
suspend fun collectDriverLocation(
    location: LocationRepository,
    emit: (DriverLocationUiState) -> Unit,
) {
    if (!location.hasPermission()) { emit(DriverLocationUiState.Unavailable); return }
    emit(DriverLocationUiState.Locating)
    // A failed first fix emits Unavailable but does not return; later updates can still switch the
    // state to Ready.
    location.current().onSuccess { emit(DriverLocationUiState.Ready(it)) }
        .onFailure { emit(DriverLocationUiState.Unavailable) }
    // This suspends until the updates flow completes or the caller is cancelled.
    location.updates().collect { emit(DriverLocationUiState.Ready(it)) }
}
