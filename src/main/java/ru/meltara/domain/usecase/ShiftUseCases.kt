package ru.meltara.domain.usecase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.LocationAccessState
import ru.meltara.domain.model.LocationShareState
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.repository.WorkerShiftRepository

class ObserveWorkerShiftUseCase(private val shifts: WorkerShiftRepository) {
    operator fun invoke(): Flow<WorkerShift> = shifts.observeShift()
}

class GetWorkerShiftUseCase(private val shifts: WorkerShiftRepository) {
    suspend operator fun invoke(): Result<WorkerShift> = shifts.shift()
}

/**
 * Enters the line from where the driver is: fails with LocationPermissionDenied without location
 * permission, else locates the driver, calls onLocated, and submits the position.
 */
class GoOnlineUseCase(
    private val shifts: WorkerShiftRepository,
    private val location: LocationRepository,
) {
    suspend operator fun invoke(onLocated: () -> Unit = {}): Result<Unit> {
        if (!location.hasPermission()) return Result.failure(AppFailure.LocationPermissionDenied)
        val point = location.current().getOrElse { return Result.failure(it) }
        onLocated()
        return shifts.goOnline(point)
    }
}

class GoOfflineUseCase(private val shifts: WorkerShiftRepository) {
    suspend operator fun invoke(): Result<Unit> = shifts.goOffline()
}

class HasLocationPermissionUseCase(private val location: LocationRepository) {
    operator fun invoke(): Boolean = location.hasPermission()
}

class GetLocationAccessStateUseCase(private val location: LocationRepository) {
    operator fun invoke(): LocationAccessState = location.accessState()
}

class RequestLocationPermissionUseCase(private val location: LocationRepository) {
    suspend operator fun invoke(): Boolean = location.requestPermission()
}

/**
 * Shares the driver's location while the shift is on the line (Online or Busy) and Idle
 * otherwise. On the line: Starting until the first fix is delivered, then Live; a failed send is
 * Reconnecting, and MaxFailures failed sends in a row (or no permission, or a broken location
 * stream) end in Failed, which the order screens answer by going offline.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ShareLocationSession(
    private val shifts: WorkerShiftRepository,
    private val location: LocationRepository,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    val state: StateFlow<LocationShareState> = shifts.observeShift()
        .map { it.status != WorkerShiftStatus.Offline }
        .distinctUntilChanged()
        .flatMapLatest { onLine -> if (onLine) share() else flowOf(LocationShareState.Idle) }
        .distinctUntilChanged()
        .stateIn(scope, SharingStarted.Eagerly, LocationShareState.Idle)

    private fun share(): Flow<LocationShareState> = flow {
        if (!location.hasPermission()) {
            emit(LocationShareState.Failed)
            return@flow
        }
        emit(LocationShareState.Starting)
        var failures = 0
        location.updates().collect { point ->
            if (failures >= MaxFailures) return@collect
            shifts.shareLocation(point)
                .onSuccess {
                    failures = 0
                    emit(LocationShareState.Live)
                }
                .onFailure {
                    failures++
                    emit(if (failures >= MaxFailures) LocationShareState.Failed else LocationShareState.Reconnecting)
                }
        }
    }.catch { emit(LocationShareState.Failed) }

    companion object {
        const val MaxFailures = 3
    }
}

/** The worker's shift while on the line, with the order being worked on, if any. */
data class WorkerLiveSession(val shiftStatus: WorkerShiftStatus, val order: Order?) {
    /** pickupEtaEpochMs is null when no pickup ETA is set. */
    data class Order(
        val id: String,
        val type: OrderType,
        val status: OrderStatus,
        val pickup: String,
        val destination: String,
        val pickupEtaEpochMs: Long?,
    )
}

/**
 * Null while offline; on the line, the session with the current order that is furthest along
 * (ended orders never count). A failed orders snapshot keeps the last good one.
 */
class ObserveWorkerLiveSessionUseCase(
    private val shifts: WorkerShiftRepository,
    private val jobs: JobRepository,
) {
    operator fun invoke(): Flow<WorkerLiveSession?> = combine(
        shifts.observeShift(),
        jobs.observeCurrentOrders().mapNotNull { it.getOrNull() }.onStart { emit(emptyList()) },
    ) { shift, orders -> liveSession(shift.status, orders) }.distinctUntilChanged()

    companion object {
        fun liveSession(status: WorkerShiftStatus, orders: List<ActiveOrder>): WorkerLiveSession? {
            if (status == WorkerShiftStatus.Offline) return null
            val order = orders
                .filter { it.status != OrderStatus.Completed && it.status != OrderStatus.Canceled }
                .maxByOrNull { it.status.ordinal }
            return WorkerLiveSession(
                shiftStatus = status,
                order = order?.let {
                    WorkerLiveSession.Order(
                        id = it.id,
                        type = it.type,
                        status = it.status,
                        pickup = it.pickup,
                        destination = it.destination,
                        pickupEtaEpochMs = it.pickupEtaEpochMs.takeIf { eta -> eta > 0L },
                    )
                },
            )
        }
    }
}
