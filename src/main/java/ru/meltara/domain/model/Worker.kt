package ru.meltara.domain.model

enum class WorkerShiftStatus { Online, Busy, Offline }

data class WorkerShift(val status: WorkerShiftStatus)

/** State of the location sharing that runs while the worker is on the line. */
sealed interface LocationShareState {
    data object Idle : LocationShareState
    data object Starting : LocationShareState
    data object Reconnecting : LocationShareState
    data object Live : LocationShareState
    data object Failed : LocationShareState
}

enum class LocationPermission { Granted, NotDetermined, Denied, Restricted }

/** Device location access: the app permission and whether location services are on. */
data class LocationAccessState(val permission: LocationPermission, val servicesEnabled: Boolean)

enum class LocationAccessStep {
    EnterLine,
    RequestSystemPermission,
    ShowEnableServicesDialog,
    ShowPermissionDeniedDialog,
    ShowRestrictedDialog,
    Idle,
}

/** The going-online location gate: what to do next for a given access state. */
object LocationAccessAdvance {
    /**
     * Nothing without a pending go-online. A permission never asked is requested in-app; a denied
     * one is sent to settings; a restricted one (device policy) only explained. Once granted,
     * switched-off services are the last obstacle.
     */
    fun next(state: LocationAccessState, pending: Boolean): LocationAccessStep = when {
        !pending -> LocationAccessStep.Idle
        else -> when (state.permission) {
            LocationPermission.NotDetermined -> LocationAccessStep.RequestSystemPermission
            LocationPermission.Denied -> LocationAccessStep.ShowPermissionDeniedDialog
            LocationPermission.Restricted -> LocationAccessStep.ShowRestrictedDialog
            LocationPermission.Granted ->
                if (state.servicesEnabled) LocationAccessStep.EnterLine else LocationAccessStep.ShowEnableServicesDialog
        }
    }
}

enum class WorkerInboxKind { NewOffer, OrderAccepted, OrderCanceled }

/** An inbox entry about an order; jobId is null when there is nothing to open. */
data class WorkerInboxItem(
    val id: String,
    val jobId: String?,
    val orderType: OrderType,
    val pickup: String,
    val destination: String,
    val price: String,
    val kind: WorkerInboxKind,
    val createdAtEpochMs: Long,
    val read: Boolean,
)
