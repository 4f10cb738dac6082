/*
 * Unit tests for domain use cases: choosing the startup screen, going online, resolving where a
 * push tap leads, earnings totals, cache refresh after reconnect, choosing the live session order,
 * and building a route. Repositories are anonymous objects that delegate to unimplemented() and
 * override only what a test needs, so any other call fails with UnsupportedOperationException.
 * Some rules are called directly as functions that take the data, with no repository involved.
 * PendingPushNavigation is a process-wide object, so its state carries over between tests run in
 * the same JVM.
 */
package ru.meltara.domain

import java.lang.reflect.Proxy
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.ConnectivityStatus
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.RegistrationProgress
import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.push.PendingPush
import ru.meltara.domain.push.PendingPushNavigation
import ru.meltara.domain.push.WorkerPushType
import ru.meltara.domain.repository.AppPreferencesRepository
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.ConnectivityRepository
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.repository.WorkerCacheRepository
import ru.meltara.domain.repository.WorkerProfileRepository
import ru.meltara.domain.repository.WorkerShiftRepository
import ru.meltara.domain.routing.RoutePath
import ru.meltara.domain.routing.toRoute
import ru.meltara.domain.usecase.GetDriverEarningsUseCase
import ru.meltara.domain.usecase.GoOnlineUseCase
import ru.meltara.domain.usecase.ObserveWorkerLiveSessionUseCase
import ru.meltara.domain.usecase.RefreshWorkerCacheOnReconnectUseCase
import ru.meltara.domain.usecase.ResolveStartupDestinationUseCase
import ru.meltara.domain.usecase.ResolveWorkerPushDestination
import ru.meltara.domain.usecase.WorkerPushDestination

/** An implementation whose every member not overridden by delegation throws. */
inline fun <reified T : Any> unimplemented(): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ ->
        throw UnsupportedOperationException(m.name)
    } as T

class UseCaseRulesTest {
    /**
     * Builds the use case from three fakes: whether a session exists, whether onboarding was seen
     * (default true), and the registration progress result.
     */
    private fun startup(session: Boolean, seen: Boolean = true, progress: Result<RegistrationProgress>) =
        ResolveStartupDestinationUseCase(
            object : AuthRepository by unimplemented() {
                override suspend fun hasSession() = session
            },
            object : AppPreferencesRepository by unimplemented() {
                override suspend fun isOnboardingSeen() = seen
            },
            object : WorkerProfileRepository by unimplemented() {
                override suspend fun registrationProgress() = progress
            },
        )

    @Test
    fun startupDestinations() = runTest {
        val pending = RegistrationProgress(profileComplete = true, verification = VerificationStatus.Pending)
        // No session: Onboarding if not seen, otherwise Phone; progress is never consulted.
        assertEquals(StartupDestination.Onboarding, startup(false, seen = false, progress = Result.success(pending))())
        assertEquals(StartupDestination.Phone, startup(false, progress = Result.success(pending))())
        // With a session, pending verification resumes registration carrying that progress;
        // Approved goes to Main.
        assertEquals(StartupDestination.Registration(pending), startup(true, progress = Result.success(pending))())
        val approved = pending.copy(verification = VerificationStatus.Approved)
        assertEquals(StartupDestination.Main, startup(true, progress = Result.success(approved))())
        // WorkerOnboardingRequired starts registration from an empty progress, SessionExpired
        // sends to Phone, and any other failure such as Network still goes to Main.
        assertEquals(
            StartupDestination.Registration(RegistrationProgress()),
            startup(true, progress = Result.failure(AppFailure.WorkerOnboardingRequired))(),
        )
        assertEquals(StartupDestination.Phone, startup(true, progress = Result.failure(AppFailure.SessionExpired))())
        assertEquals(StartupDestination.Main, startup(true, progress = Result.failure(AppFailure.Network))())
    }

    @Test
    fun goOnlineLocatesBeforeSubmitting() = runTest {
        val calls = mutableListOf<String>()
        var permitted = false
        val location = object : LocationRepository by unimplemented() {
            override fun hasPermission() = permitted
            override suspend fun current() = Result.success(GeoPoint(1.0, 2.0)).also { calls += "locate" }
        }
        val shifts = object : WorkerShiftRepository by unimplemented() {
            override suspend fun goOnline(at: GeoPoint) = Result.success(Unit).also { calls += "online $at" }
        }
        val goOnline = GoOnlineUseCase(shifts, location)
        // Without permission it fails with LocationPermissionDenied before locating, so calls
        // stays empty.
        assertEquals(AppFailure.LocationPermissionDenied, goOnline { calls += "located" }.exceptionOrNull())
        assertTrue(calls.isEmpty())
        permitted = true
        assertTrue(goOnline { calls += "located" }.isSuccess)
        // The order is locate, then the callback, then goOnline with the located point.
        assertEquals(listOf("locate", "located", "online GeoPoint(latitude=1.0, longitude=2.0)"), calls)
    }

    @Test
    fun pushDestinations() = runTest {
        val active = ActiveOrder("a", OrderType.Taxi, OrderStatus.Arriving, "p", "d", "1 ₽")
        val jobs = object : JobRepository by unimplemented() {
            override suspend fun currentOrders() = Result.success(listOf(active))
            override suspend fun historyOrder(orderId: String) =
                if (orderId == "h") DriverOrder("h", OrderType.Taxi, OrderStatus.Completed, "1 ₽", "p", "d") else null
        }
        val resolver = ResolveWorkerPushDestination(jobs)
        suspend fun resolve(id: String?, type: WorkerPushType) = resolver.resolve(id, type).getOrThrow()
        // NewOffer without an id goes to the available list; OfferRecalled goes there whatever the
        // id.
        assertEquals(WorkerPushDestination.AvailableList, resolve(null, WorkerPushType.NewOffer))
        assertEquals(WorkerPushDestination.AvailableList, resolve("x", WorkerPushType.OfferRecalled))
        // A canceled order still among current orders opens as active; otherwise History is
        // returned even when history has no such order (x).
        assertEquals(WorkerPushDestination.ActiveOrder("a"), resolve("a", WorkerPushType.OrderCanceled))
        assertEquals(WorkerPushDestination.History("x"), resolve("x", WorkerPushType.OrderCanceled))
        // An Unknown type falls back to History for an order found in history.
        assertEquals(WorkerPushDestination.History("h"), resolve("h", WorkerPushType.Unknown))
        // new_offer from the wire with an id opens that offer's details.
        assertEquals(WorkerPushDestination.OfferDetails("x"), resolve("x", WorkerPushType.fromWire("new_offer")))

        PendingPushNavigation.offer(PendingPush("1", "a", WorkerPushType.NewOffer))
        // A second offer replaces the first; ack with the stale id 1 leaves 2 pending, and only
        // ack(2) clears it.
        PendingPushNavigation.offer(PendingPush("2", "b", WorkerPushType.NewOffer))
        PendingPushNavigation.ack("1")
        assertEquals("2", PendingPushNavigation.pending.value?.id)
        PendingPushNavigation.ack("2")
        assertNull(PendingPushNavigation.pending.value)
    }

    @Test
    fun earningsByPeriodTypeAndRecency() {
        val zone = ZoneId.of("Europe/Moscow")
        fun at(day: Int, hour: Int) = LocalDateTime.of(2025, 3, day, hour, 0).atZone(zone).toInstant().toEpochMilli()
        fun done(id: String, type: OrderType, price: String, at: Long) =
            DriverOrder(id, type, OrderStatus.Completed, price, "p$id", "d$id", completedAtEpochMs = at)
        // Now is Wednesday 18:00 in Moscow time; order 6 is canceled and counts nowhere.
        val now = at(12, 18) // Wednesday
        val orders = listOf(
            done("1", OrderType.Taxi, "1 000 ₽", at(12, 9)),
            done("2", OrderType.Delivery, "250 ₽", at(12, 8)),
            done("3", OrderType.Taxi, "1 500,50 ₽", at(10, 12)), // Monday
            done("4", OrderType.Package, "300 ₽", at(9, 12)), // Sunday, last week
            done("5", OrderType.Taxi, "400 ₽", LocalDateTime.of(2025, 2, 28, 12, 0).atZone(zone).toInstant().toEpochMilli()),
            DriverOrder("6", OrderType.Taxi, OrderStatus.Canceled, "900 ₽", "p", "d", completedAtEpochMs = at(12, 10)),
        )
        val e = GetDriverEarningsUseCase.earnings(orders, now, zone)
        // Today holds orders 1 and 2: 1 000 + 250 = 1 250, two orders, average 625.
        assertEquals(listOf("1 250 ₽", "2", "625 ₽"), listOf(e.today.amountDisplay, "${e.today.orderCount}", e.today.averageDisplay))
        // The week starts Monday: orders 1, 2 and 3 give 1 000 + 250 + 1 500,50 = 2 750,50; prices
        // parse with space thousands and comma decimals.
        assertEquals("2 750,50 ₽", e.week.amountDisplay)
        // The month adds Sunday's order 4: 3 050,50 over 4 is 762,625, shown rounded as 763.
        assertEquals(4, e.month.orderCount)
        assertEquals("763 ₽", e.month.averageDisplay)
        // byType covers every completed order, including February's order 5: Taxi 1 000 + 1 500,50
        // + 400 = 2 900,50, then Package 300, Delivery 250, highest first.
        assertEquals(listOf(OrderType.Taxi, OrderType.Package, OrderType.Delivery), e.byType.map { it.type })
        assertEquals("2 900,50 ₽", e.byType.first().amountDisplay)
        // Recent lists completed orders newest first.
        assertEquals(listOf("1", "2", "3", "4", "5"), e.recent.map { it.orderId })
    }

    @Test
    fun cacheRefreshesOnlyAfterAReconnect() = runTest {
        var refreshes = 0
        // A refresh happens only on Online after a non-Online status: the first Online and the
        // repeated Online do not count, and positions 4 and 7 do, giving 2.
        val statuses = listOf("Online", "Offline", "Unreachable", "Online", "Online", "Offline", "Online")
        val connectivity = object : ConnectivityRepository {
            override fun observe(): Flow<ConnectivityStatus> = flowOf(*statuses.map(ConnectivityStatus::valueOf).toTypedArray())
        }
        val cache = object : WorkerCacheRepository {
            override suspend fun refresh() = Result.success(Unit).also { refreshes++ }
        }
        assertEquals(2, RefreshWorkerCacheOnReconnectUseCase(connectivity, cache).observe().toList().size)
        assertEquals(2, refreshes)
    }

    @Test
    fun liveSessionFollowsShiftAndFurthestOrder() {
        fun order(id: String, status: OrderStatus, eta: Long = 0L) =
            ActiveOrder(id, OrderType.Taxi, status, "p", "d", "1 ₽", pickupEtaEpochMs = eta)
        val orders = listOf(order("a", OrderStatus.Accepted, eta = 5_000), order("b", OrderStatus.InProgress), order("c", OrderStatus.Completed))
        // Offline has no session.
        assertNull(ObserveWorkerLiveSessionUseCase.liveSession(WorkerShiftStatus.Offline, orders))
        // Busy with Accepted, InProgress and Completed picks b, the furthest order that is not
        // completed.
        assertEquals("b", ObserveWorkerLiveSessionUseCase.liveSession(WorkerShiftStatus.Busy, orders)?.order?.id)
        // The accepted order keeps its 5_000 pickup ETA.
        assertEquals(5_000L, ObserveWorkerLiveSessionUseCase.liveSession(WorkerShiftStatus.Busy, orders.take(1))?.order?.pickupEtaEpochMs)
        // This passes whether there is no session or the session has no pickup ETA.
        assertNull(ObserveWorkerLiveSessionUseCase.liveSession(WorkerShiftStatus.Online, listOf(order("b", OrderStatus.Arriving)))?.order?.pickupEtaEpochMs)
    }

    @Test
    fun routesFallBackToAnApproximateStraightLine() {
        val from = GeoPoint(43.0, 47.0)
        val to = GeoPoint(43.2, 47.5)
        val road = RoutePath(listOf(from, GeoPoint(43.1, 47.2), to), isRoad = true, durationSeconds = 600).toRoute(from, to)
        // A road path with a duration is exact, with an ETA of 600 s; GeoJSON coordinates are
        // longitude first.
        assertEquals(false to 600L, road.isApproximate to road.etaSeconds)
        assertTrue(road.geoJson.startsWith("""{"type":"LineString","coordinates":[[47.0,43.0],[47.2,43.1]"""))
        // An empty path falls back to a straight from-to line marked approximate.
        val straight = RoutePath(emptyList(), isRoad = true, durationSeconds = null).toRoute(from, to)
        assertEquals(true, straight.isApproximate)
        assertEquals("""{"type":"LineString","coordinates":[[47.0,43.0],[47.5,43.2]]}""", straight.geoJson)
    }
}
