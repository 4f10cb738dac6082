/*
 * Use cases over the job and route repositories, most of them passing a call straight through so
 * that screens depend on one small class per action. A few add a step of their own. Notes are
 * trimmed before a reject or cancel, and the timeline is sorted by time. A routing path is turned
 * into a drawable route. A tapped push is mapped to the screen it opens by checking the driver's
 * current orders and then the history cache.
 */
package ru.meltara.domain.usecase

import kotlinx.coroutines.flow.Flow
import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.ClientJob
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.JobTimelineEvent
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.push.WorkerPushType
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.RouteRepository
import ru.meltara.domain.routing.Route
import ru.meltara.domain.routing.toRoute

class GetAvailableOrdersUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(): Result<List<OrderOffer>> = jobs.availableOrders()
}

class ObserveAvailableOrdersUseCase(private val jobs: JobRepository) {
    operator fun invoke(): Flow<Result<List<OrderOffer>>> = jobs.observeAvailableOrders()
}

class GetOrderUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String): Result<OrderOffer> = jobs.order(orderId)
}

/**
 * The caller owns the idempotency key; it is forwarded unchanged, and this class never creates
 * one.
 */
class AcceptOrderUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String, idempotencyKey: String): Result<AcceptOrderResult> =
        jobs.accept(orderId, idempotencyKey)
}

class RejectOfferUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String): Result<Unit> = jobs.rejectOffer(orderId)
}

class GetCurrentOrdersUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(): Result<List<ActiveOrder>> = jobs.currentOrders()
}

class ObserveCurrentOrdersUseCase(private val jobs: JobRepository) {
    operator fun invoke(): Flow<Result<List<ActiveOrder>>> = jobs.observeCurrentOrders()
}

class GetUpcomingOrdersUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(): Result<List<DriverOrder>> = jobs.upcomingOrders()
}

class ObserveUpcomingOrdersUseCase(private val jobs: JobRepository) {
    operator fun invoke(): Flow<Result<List<DriverOrder>>> = jobs.observeUpcomingOrders()
}

class CancelScheduledOrderUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String, idempotencyKey: String): Result<Unit> =
        jobs.cancelScheduled(orderId, idempotencyKey)
}

/**
 * Besides returning the list, this call fills the cache that GetHistoryOrderUseCase and
 * ResolveWorkerPushDestination read.
 */
class GetDriverOrdersUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(filter: DriverOrderHistoryFilter): Result<List<DriverOrder>> = jobs.driverOrders(filter)
}

/** A history order from the cache that GetDriverOrdersUseCase fills; null when not cached. */
class GetHistoryOrderUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String): DriverOrder? = jobs.historyOrder(orderId)
}

class StartEnRouteUseCase(private val jobs: JobRepository) {
    /**
     * pickupEtaMinutes is forwarded as given; no range check happens here.
     */
    suspend operator fun invoke(orderId: String, pickupEtaMinutes: Int): Result<ActiveOrder> =
        jobs.startEnRoute(orderId, pickupEtaMinutes)
}

class SetPickupEtaUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String, minutes: Int): Result<ActiveOrder> = jobs.setPickupEta(orderId, minutes)
}

class MarkArrivedAtPickupUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String): Result<ActiveOrder> = jobs.markArrivedAtPickup(orderId)
}

class StartTripUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String): Result<ActiveOrder> = jobs.startTrip(orderId)
}

class MarkArrivedAtDestinationUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String): Result<ActiveOrder> = jobs.markArrivedAtDestination(orderId)
}

class CompleteOrderUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String, idempotencyKey: String): Result<ActiveOrder> =
        jobs.complete(orderId, idempotencyKey)
}

class RejectAssignmentUseCase(private val jobs: JobRepository) {
    /**
     * Only the note is trimmed, so a note made only of spaces reaches the repository as an empty
     * string.
     */
    suspend operator fun invoke(orderId: String, reason: CancelReasonCode, note: String): Result<Unit> =
        jobs.rejectAssignment(orderId, reason, note.trim())
}

class CancelActiveOrderUseCase(private val jobs: JobRepository) {
    /**
     * Same trimming as RejectAssignmentUseCase; the reason code is passed through untouched.
     */
    suspend operator fun invoke(orderId: String, reason: CancelReasonCode, note: String): Result<Unit> =
        jobs.cancelActive(orderId, reason, note.trim())
}

class ReportNoShowUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String, reason: CancelReasonCode, atPickup: Boolean): Result<ActiveOrder> =
        jobs.reportNoShow(orderId, reason, atPickup)
}

class GetJobTimelineUseCase(private val jobs: JobRepository) {
    /**
     * Events are ordered oldest first by atEpochMs. sortedBy is stable, so events with equal times
     * keep the repository's order.
     */
    suspend operator fun invoke(orderId: String): Result<List<JobTimelineEvent>> =
        jobs.timeline(orderId).map { events -> events.sortedBy { it.atEpochMs } }
}

class GetClientJobUseCase(private val jobs: JobRepository) {
    suspend operator fun invoke(orderId: String): Result<ClientJob?> = jobs.clientJob(orderId)
}

/** The map route between two points (see RoutePath.toRoute). */
class BuildRouteUseCase(private val routes: RouteRepository) {
    /**
     * A routing failure stays a failure. Only a returned path is converted, and it becomes a
     * straight line between the ends when it is not a usable road.
     */
    suspend operator fun invoke(from: GeoPoint, to: GeoPoint): Result<Route> =
        routes.route(from, to).map { it.toRoute(from, to) }
}

/**
 * Every target except the available list carries the job id it was resolved for.
 */
sealed interface WorkerPushDestination {
    data class OfferDetails(val jobId: String) : WorkerPushDestination
    data class ActiveOrder(val jobId: String) : WorkerPushDestination
    data class History(val jobId: String) : WorkerPushDestination
    data object AvailableList : WorkerPushDestination
}

/**
 * Where a tapped push opens, from the order's state now rather than from when it was sent:
 * an order among the driver's current ones opens the active order; an ended one (by push type or
 * found in history) its history card; a recalled offer or a push without an order the available
 * list; anything else the offer details, which sort out an offer gone elsewhere themselves.
 */
class ResolveWorkerPushDestination(private val jobs: JobRepository) {
    suspend fun resolve(jobId: String?, type: WorkerPushType): Result<WorkerPushDestination> {
        // isNullOrBlank also catches a whitespace-only id such as " ". A recalled offer goes to
        // the list without any repository lookup.
        if (jobId.isNullOrBlank() || type == WorkerPushType.OfferRecalled) {
            return Result.success(WorkerPushDestination.AvailableList)
        }
        // If the current orders cannot be read, the whole resolution fails rather than falling
        // back to some screen.
        val current = jobs.currentOrders().getOrElse { return Result.failure(it) }
        // This check comes before the push type, so an OrderCanceled push for an order still
        // listed as current opens the active order.
        if (current.any { it.id == jobId }) return Result.success(WorkerPushDestination.ActiveOrder(jobId))
        val ended = type == WorkerPushType.OrderCanceled || type == WorkerPushType.OrderCompleted
        // For a cancel or complete push the history cache is not consulted. For other types, a
        // cached history order also leads to History.
        if (ended || jobs.historyOrder(jobId) != null) return Result.success(WorkerPushDestination.History(jobId))
        // Example: jobId "42" with NewOffer, not among current orders and not cached in history,
        // gives OfferDetails("42").
        return Result.success(WorkerPushDestination.OfferDetails(jobId))
    }
}
