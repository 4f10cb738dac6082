/*
 * In-memory repositories for the orders tests, plus a builder that wires them into a Koin graph of
 * their own. Each fake keeps its data in public fields or MutableStateFlows that tests write to
 * directly. The observe methods map those flows, so a write from the test reaches any view model
 * that collects them. ordersKoin uses koinApplication instead of startKoin, so each call yields an
 * independent graph. It holds the domain modules, the fakes, a fixed route, unimplemented() for
 * auth, preferences and worker profile, and ordersModule. RecordingCoordinator turns each
 * navigation call into a string that tests match.
 */
package ru.meltara.feature.orders

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.di.jobDomainModule
import ru.meltara.domain.di.locationDomainModule
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.ClientJob
import ru.meltara.domain.model.JobTimelineEvent
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.LocationAccessState
import ru.meltara.domain.model.LocationPermission
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.push.NotificationPermissionStatus
import ru.meltara.domain.repository.AppPreferencesRepository
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.repository.RouteRepository
import ru.meltara.domain.repository.WorkerInboxRepository
import ru.meltara.domain.repository.WorkerProfileRepository
import ru.meltara.domain.repository.WorkerShiftRepository
import ru.meltara.domain.routing.RoutePath
import ru.meltara.domain.unimplemented
import ru.meltara.domain.usecase.ShareLocationSession
import ru.meltara.feature.orders.di.ordersModule

/**
 * The one point FakeLocation.current returns.
 */
val Here = GeoPoint(43.24, 76.95)

/** Device location: the access state is set by the test; a prompt grants. */
class FakeLocation(var access: LocationAccessState = LocationAccessState(LocationPermission.Granted, true)) : LocationRepository {
    // Derived from access, so a test that swaps access also changes hasPermission.
    override fun hasPermission() = access.permission == LocationPermission.Granted
    override fun accessState() = access
    override suspend fun requestPermission(): Boolean {
        // copy keeps servicesEnabled. A prompt therefore grants permission but leaves services off
        // if they were off.
        access = access.copy(permission = LocationPermission.Granted)
        return true
    }
    override suspend fun current() = Result.success(Here)
    override fun updates(): Flow<GeoPoint> = emptyFlow()
}

/** Notification permission: [status] now, [answer] to the system prompt. */
class FakeNotifications(
    var status: NotificationPermissionStatus = NotificationPermissionStatus.Granted,
    var answer: NotificationPermissionStatus = NotificationPermissionStatus.Granted,
) : NotificationPermissionGateway {
    var settingsOpened = 0
    override suspend fun currentStatus() = status
    /**
     * The answer becomes the current status. After a Denied answer, the status stays Denied until
     * the test sets it.
     */
    override suspend fun requestPermission() = answer.also { status = it }
    /**
     * Counts settings openings so a test can assert how many times the app sent the worker there.
     */
    override fun openSystemSettings() { settingsOpened++ }
}

class FakeShifts(status: WorkerShiftStatus = WorkerShiftStatus.Offline) : WorkerShiftRepository {
    val shift = MutableStateFlow(WorkerShift(status))
    override fun observeShift(): Flow<WorkerShift> = shift
    override suspend fun shift() = Result.success(shift.value)
    /**
     * Ignores the point and always succeeds. The new Online shift is pushed to everyone observing
     * shift.
     */
    override suspend fun goOnline(at: GeoPoint) = Result.success(Unit).also { shift.value = WorkerShift(WorkerShiftStatus.Online) }
    override suspend fun goOffline() = Result.success(Unit).also { shift.value = WorkerShift(WorkerShiftStatus.Offline) }
    override suspend fun shareLocation(point: GeoPoint) = Result.success(Unit)
}

class FakeInbox : WorkerInboxRepository {
    val items = MutableStateFlow<List<WorkerInboxItem>>(emptyList())
    override fun observe(): Flow<List<WorkerInboxItem>> = items
    override suspend fun record(item: WorkerInboxItem) {
        // A duplicate id is ignored and the first item stays. New items are appended at the end.
        if (items.value.none { it.id == item.id }) items.value += item
    }
    /**
     * Does nothing, so items recorded here keep the read flags they were created with.
     */
    override suspend fun markRead(ids: List<String>) = Unit
}

/** Offers and assigned orders held in flows; [outcomes] decides how an accept ends (Accepted by default). */
class FakeJobs : JobRepository by unimplemented() {
    val offers = MutableStateFlow<List<OrderOffer>>(emptyList())
    val current = MutableStateFlow<List<ActiveOrder>>(emptyList())
    val upcoming = MutableStateFlow<List<DriverOrder>>(emptyList())
    /**
     * Keyed by order id. An id without an entry is accepted as Current with its own offer.
     */
    val outcomes = HashMap<String, AcceptOrderResult>()
    /**
     * Counts only availableOrders calls. Updates through observeAvailableOrders do not add to it.
     */
    var offerLoads = 0

    override suspend fun availableOrders() = Result.success(offers.value).also { offerLoads++ }
    override fun observeAvailableOrders() = offers.map { Result.success(it) }
    override suspend fun accept(orderId: String, idempotencyKey: String): Result<AcceptOrderResult> {
        // first throws if no offer has this id, so accept works only for ids currently in offers.
        val offer = offers.value.first { it.id == orderId }
        val outcome = outcomes[orderId] ?: AcceptOrderResult.Accepted(OrderAssignment.Current, offer)
        // Only ActiveOrderExists keeps the offer listed; Accepted, Taken and Unavailable all
        // remove it. For offers a to d with outcomes Accepted, Taken, ActiveOrderExists and
        // Unavailable, only c is left.
        if (outcome != AcceptOrderResult.ActiveOrderExists) offers.value -= offer
        return Result.success(outcome)
    }
    override suspend fun currentOrders() = Result.success(current.value)
    override fun observeCurrentOrders() = current.map { Result.success(it) }
    override suspend fun upcomingOrders() = Result.success(upcoming.value)
    override fun observeUpcomingOrders() = upcoming.map { Result.success(it) }
    override suspend fun driverOrders(filter: DriverOrderHistoryFilter) = Result.success(emptyList<DriverOrder>())
    override suspend fun timeline(orderId: String) = Result.success(emptyList<JobTimelineEvent>())
    override suspend fun clientJob(orderId: String) = Result.success<ClientJob?>(null)
}

/** The orders feature's Koin graph: domain use cases and the orders module over the fakes. */
fun ordersKoin(
    scope: CoroutineScope,
    jobs: JobRepository = FakeJobs(),
    shifts: WorkerShiftRepository = FakeShifts(),
    location: LocationRepository = FakeLocation(),
    notifications: NotificationPermissionGateway = FakeNotifications(),
    inbox: WorkerInboxRepository = FakeInbox(),
): Koin = koinApplication {
    modules(
        identityDomainModule, jobDomainModule, workerDomainModule, locationDomainModule,
        module {
            // Each parameter is typed as its interface, so these singles are bound to
            // JobRepository, WorkerShiftRepository and the others, not to the fake classes.
            single { jobs }
            single { shifts }
            single { location }
            single { notifications }
            single { inbox }
            single<RouteRepository> {
                object : RouteRepository {
                    /**
                     * Every route is just the two endpoints, always with the same fixed values.
                     */
                    override suspend fun route(from: GeoPoint, to: GeoPoint) = Result.success(RoutePath(listOf(from, to), true, 600L))
                }
            }
            single<AuthRepository> { unimplemented() }
            single<AppPreferencesRepository> { unimplemented() }
            single<WorkerProfileRepository> { unimplemented() }
            // The two get() calls resolve from this graph, and the caller's scope is passed in
            // beside them.
            single { ShareLocationSession(get(), get(), scope) }
        },
        ordersModule,
    )
}.koin

/** Records the navigation calls of the order screens. */
class RecordingCoordinator : OrdersCoordinator {
    /**
     * Entries look like "accepted <id> <assignment>", so tests can wait on a prefix.
     */
    val calls = mutableListOf<String>()
    override fun onContinueWorking() { calls += "continue" }
    override fun onOrderAccepted(orderId: String, assignment: OrderAssignment) { calls += "accepted $orderId $assignment" }
    override fun onHistoryOrderDetails(orderId: String) { calls += "history $orderId" }
    override fun onUpcomingOrderDetails(orderId: String) { calls += "upcoming $orderId" }
    override fun onBack() { calls += "back" }
    override fun onOrderDetails(orderId: String) { calls += "details $orderId" }
    override fun onActiveOrderCompleted(orderId: String, price: String) { calls += "completed $orderId $price" }
    override fun onRegistrationRequired(step: RegistrationStep) { calls += "registration $step" }
}
