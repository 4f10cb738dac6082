/*
 * Maps offer and order operations onto BackendClient calls and domain models. Reads call the
 * backend directly or run as observe flows keyed by topic. Every state-changing call runs inside
 * changing, which on success invalidates the offers, orders and shift topics so those flows
 * reload. Completed or canceled orders, and each fetched history list, are stored as JSON in
 * SharedPreferences, so historyOrder answers from the device without a call.
 */
package ru.meltara.data.repository

import android.content.SharedPreferences
import kotlinx.serialization.builtins.ListSerializer
import ru.meltara.data.remote.BackendClient
import ru.meltara.data.remote.resultOf
import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.ClientJob
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.RouteRepository
import ru.meltara.domain.routing.RoutePath
import ru.meltara.grpc.AcceptRequest
import ru.meltara.grpc.BackendApi
import ru.meltara.grpc.Id
import ru.meltara.grpc.OrderAction
import ru.meltara.grpc.OrderDto
import ru.meltara.grpc.RouteRequest
import ru.meltara.grpc.WireJson

/** Offers and the driver's orders on the backend; ended orders are kept on the device for lookups. */
class JobRepositoryImpl(private val client: BackendClient, private val cache: SharedPreferences) : JobRepository {
    private val api = BackendApi

    private suspend fun offers() = client.call(api.listOffers, Unit).map { it.toOffer() }

    private suspend fun current() = client.call(api.listCurrent, Unit).map { it.toActive() }

    private suspend fun upcoming() = client.call(api.listUpcoming, Unit).map { it.toDriverOrder() }

    override suspend fun availableOrders() = resultOf { offers() }

    override fun observeAvailableOrders() = client.observe("offers") { offers() }

    /** Only an order still on offer; once accepted or withdrawn it is NotFound here. */
    override suspend fun order(orderId: String) = resultOf {
        // The failure thrown inside resultOf comes back as Result.failure(AppFailure.NotFound).
        client.call(api.getOrder, Id(orderId)).takeIf { it.status == "Open" }?.toOffer() ?: throw AppFailure.NotFound
    }

    override suspend fun accept(orderId: String, idempotencyKey: String) = changing {
        val r = client.call(api.acceptOffer, AcceptRequest(orderId, idempotencyKey))
        // Outcome strings map one to one, and any other outcome becomes Unavailable. An Accepted
        // outcome with an unrecognised assignment name falls back to Unspecified.
        when (r.outcome) {
            "Accepted" -> AcceptOrderResult.Accepted(enumOr(r.assignment, OrderAssignment.Unspecified), r.order?.toOffer())
            "Taken" -> AcceptOrderResult.Taken
            "ActiveOrderExists" -> AcceptOrderResult.ActiveOrderExists
            else -> AcceptOrderResult.Unavailable
        }
    }

    override suspend fun rejectOffer(orderId: String) = changing { client.call(api.rejectOffer, Id(orderId)) }

    override suspend fun currentOrders() = resultOf { current() }

    // Time alone moves booked orders (reminders, becoming current), so these also refresh each minute.
    override fun observeCurrentOrders() = client.observe("orders", refreshMs = MINUTE) { current() }

    override suspend fun upcomingOrders() = resultOf { upcoming() }

    override fun observeUpcomingOrders() = client.observe("orders", refreshMs = MINUTE) { upcoming() }

    override suspend fun cancelScheduled(orderId: String, idempotencyKey: String) =
        act(orderId, "CancelScheduled", idempotencyKey = idempotencyKey).map { }

    override suspend fun driverOrders(filter: DriverOrderHistoryFilter) = resultOf {
        val orders = client.call(api.listHistory, Id(filter.name))
        // If the filter's name equals an order status, every cached order with that status is
        // replaced by this fetch. Otherwise only the refetched ids are replaced.
        remember(orders, replacing = filter.name)
        orders.map { it.toDriverOrder() }
    }

    /**
     * Served only from the device cache, so an order never seen in a history list or a terminal
     * action returns null.
     */
    override suspend fun historyOrder(orderId: String) = remembered().firstOrNull { it.id == orderId }?.toDriverOrder()

    override suspend fun startEnRoute(orderId: String, pickupEtaMinutes: Int) =
        act(orderId, "EnRoute", etaMinutes = pickupEtaMinutes)

    override suspend fun setPickupEta(orderId: String, minutes: Int) = act(orderId, "Eta", etaMinutes = minutes)

    override suspend fun markArrivedAtPickup(orderId: String) = act(orderId, "ArrivedPickup")

    override suspend fun startTrip(orderId: String) = act(orderId, "StartTrip")

    override suspend fun markArrivedAtDestination(orderId: String) = act(orderId, "ArrivedDestination")

    override suspend fun complete(orderId: String, idempotencyKey: String) =
        act(orderId, "Complete", idempotencyKey = idempotencyKey)

    override suspend fun rejectAssignment(orderId: String, reason: CancelReasonCode, note: String) =
        act(orderId, "Reject", reason, note).map { }

    override suspend fun cancelActive(orderId: String, reason: CancelReasonCode, note: String) =
        act(orderId, "Cancel", reason, note).map { }

    override suspend fun reportNoShow(orderId: String, reason: CancelReasonCode, atPickup: Boolean) =
        act(orderId, "NoShow", reason, atPickup = atPickup)

    override suspend fun timeline(orderId: String) = resultOf {
        client.call(api.timeline, Id(orderId)).mapNotNull { it.toEvent() }
    }

    override suspend fun clientJob(orderId: String): Result<ClientJob?> = resultOf {
        try {
            client.call(api.getOrder, Id(orderId)).toClientJob()
        } catch (e: AppFailure) {
            // Only NotFound becomes a null job; any other failure, such as Network, still fails
            // the Result.
            if (e != AppFailure.NotFound) throw e
            null
        }
    }

    private suspend fun act(
        orderId: String,
        action: String,
        reason: CancelReasonCode? = null,
        note: String? = null,
        etaMinutes: Int = 0,
        atPickup: Boolean = false,
        idempotencyKey: String? = null,
    ): Result<ActiveOrder> = changing {
        // Parameters an action does not use go as their defaults: eta 0, atPickup false, and null
        // reason, note and key.
        val order = client.call(api.act, OrderAction(orderId, action, etaMinutes, reason?.name, note, atPickup, idempotencyKey))
        // Terminal orders are cached here too, so historyOrder finds an order just completed or
        // canceled before the history list is fetched again.
        if (order.status == "Completed" || order.status == "Canceled") remember(listOf(order))
        order.toActive()
    }

    /** A change the driver made: the lists and the shift are re-read. */
    private inline fun <T> changing(block: () -> T): Result<T> =
        resultOf(block).onSuccess { client.invalidate("offers", "orders", "shift") }

    /**
     * A missing entry yields an empty list; a stored value that fails to decode throws from here.
     */
    private fun remembered(): List<OrderDto> =
        cache.getString(HISTORY, null)?.let { WireJson.decodeFromString(serializer, it) }.orEmpty()

    /**
     * Synchronized so two concurrent read-modify-write passes cannot drop each other's orders.
     * apply writes to disk later, but SharedPreferences reads see the new in-memory value at once.
     */
    @Synchronized
    private fun remember(orders: List<OrderDto>, replacing: String? = null) {
        val ids = orders.map { it.id }.toSet()
        // Refetched ids are removed before appending, so each id is stored once, with the fresh
        // copy last.
        val kept = remembered().filter { it.id !in ids && it.status != replacing }
        cache.edit().putString(HISTORY, WireJson.encodeToString(serializer, kept + orders)).apply()
    }

    private companion object {
        const val HISTORY = "history"
        /**
         * One minute in milliseconds, the refresh period for the current and upcoming order lists.
         */
        const val MINUTE = 60_000L
        val serializer = ListSerializer(OrderDto.serializer())
    }
}

/** A route as the backend gives it; an approximate one is no road route ([RoutePath.isRoad]). */
class RouteRepositoryImpl(private val client: BackendClient) : RouteRepository {
    /**
     * Approximate backend routes are marked as not following roads; points keep the backend's
     * order.
     */
    override suspend fun route(from: GeoPoint, to: GeoPoint) = resultOf {
        val r = client.call(BackendApi.route, RouteRequest(from.toDto(), to.toDto()))
        RoutePath(r.points.map { it.toPoint() }, isRoad = !r.isApproximate, durationSeconds = r.durationSeconds)
    }
}
