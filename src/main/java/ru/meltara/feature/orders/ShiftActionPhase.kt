package ru.meltara.feature.orders

/**
 * Phase of the go-online / go-offline shift action.
 */
sealed interface ShiftActionPhase {
    /** No action in flight. */
    data object Idle : ShiftActionPhase

    /** Resolving the device location. */
    data object Locating : ShiftActionPhase

    /** Submitting the shift change. */
    data object Submitting : ShiftActionPhase
}
