/*
 * Runs each orders screen over the orders, domain and data Koin of the StandIn rule, with a
 * signed-in, approved worker. approvedWorker loads the modules with allowOverride, so the
 * FakeLocation and FakeNotifications definitions replace any the graph already has. The helpers
 * offer, accepted, onTheWay and completed build on one another and drive an order through the
 * backend's job repository before a screen is shown. Screens are composed inside KoinContext.
 * Every wait idles the Robolectric main looper, and the screens' navigation is read from
 * RecordingCoordinator's strings.
 */
package ru.meltara.feature.orders

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.meltara.feature.hostActivity
import org.koin.compose.KoinContext
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.meltara.data.StandIn
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.di.jobDomainModule
import ru.meltara.domain.di.locationDomainModule
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.repository.WorkerInboxRepository
import ru.meltara.feature.orders.active.ActiveOrderAssembler
import ru.meltara.feature.orders.active.ActiveOrderInputModel
import ru.meltara.feature.orders.available.AvailableOrdersInputModel
import ru.meltara.feature.orders.available.AvailableOrdersScreenAssembler
import ru.meltara.feature.orders.completion.OrderCompletionAssembler
import ru.meltara.feature.orders.completion.OrderCompletionInputModel
import ru.meltara.feature.orders.details.OrderDetailsAssembler
import ru.meltara.feature.orders.details.OrderDetailsInputModel
import ru.meltara.feature.orders.di.ordersModule
import ru.meltara.feature.orders.earnings.EarningsScreenAssembler
import ru.meltara.feature.orders.myorders.HistoryOrderDetailsAssembler
import ru.meltara.feature.orders.myorders.MyOrdersInputModel
import ru.meltara.feature.orders.myorders.MyOrdersScreenAssembler
import ru.meltara.feature.orders.myorders.UpcomingOrderDetailsAssembler
import ru.meltara.grpc.GeoDto
import ru.meltara.stub.backend.OfferSeed

/**
 * Each job of the orders feature through its screen, as the app joins it: the orders, domain and
 * data Koin modules against the stand-in backend, with only the device (location, notification
 * permission) faked. The worker is signed in and approved.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w411dp-h1200dp")
class OrdersJobsTest {
    private val standIn = StandIn()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity()).around(standIn).around(compose)

    private val coordinator = RecordingCoordinator()
    private val phone = PhoneNumber("79001234567")
    /**
     * A getter, so each use resolves the repository from the current test's Koin.
     */
    private val jobs get() = standIn.koin.get<JobRepository>()

    @Before
    fun approvedWorker(): Unit = runBlocking {
        standIn.koin.loadModules(
            listOf(
                identityDomainModule, jobDomainModule, workerDomainModule, locationDomainModule, ordersModule,
                module {
                    single<LocationRepository> { FakeLocation() }
                    single<NotificationPermissionGateway> { FakeNotifications() }
                },
            ),
            allowOverride = true,
        )
        standIn.signIn(phone)
        // Approval goes through the server command with the phone's digits. Without it, the worker
        // is not approved.
        standIn.server.command("approve ${phone.digits}")
    }

    /**
     * Every offer has the same drop-off, coordinates and price of 1250 and differs only in pickup
     * and inMinutes. A positive inMinutes gives the booked orders the tests use as upcoming.
     */
    private fun offer(pickup: String = "ул. Баумана, 10", inMinutes: Long = 0) = standIn.server.operator {
        postOffer(OfferSeed("Taxi", pickup, "ул. Пушкина, 25", GeoDto(55.7896, 49.1216), GeoDto(55.7930, 49.1330), 1250, inMinutes)).id
    }

    private fun accepted(pickup: String = "ул. Баумана, 10", inMinutes: Long = 0) =
        offer(pickup, inMinutes).also { runBlocking { jobs.accept(it, "accept-$it").getOrThrow() } }

    private fun onTheWay(pickup: String = "ул. Баумана, 10") = accepted(pickup).also { runBlocking { jobs.startEnRoute(it, 10).getOrThrow() } }

    /**
     * Arrival, trip start and completion run in this order. getOrThrow fails the test if the
     * backend refuses any step.
     */
    private fun completed(pickup: String) = onTheWay(pickup).also { id ->
        runBlocking {
            jobs.markArrivedAtPickup(id).getOrThrow()
            jobs.startTrip(id).getOrThrow()
            jobs.complete(id, "complete-$id").getOrThrow()
        }
    }

    /** The Koin of this test: compose would otherwise keep the first test's (stopped) Koin. */
    private fun show(content: @Composable () -> Unit) = compose.setContent { KoinContext(standIn.koin, content) }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each poll idles the main looper first, so the view models' pending work can land before the
     * text is checked.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); shown(text) }

    private fun tap(text: String) {
        waitFor(text)
        // The text can be on several nodes, so the tap goes to the first match.
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /** Idles the main looper between checks, where the view models take the backend's answers. */
    private fun waitForCall(prefix: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        coordinator.calls.any { it.startsWith(prefix) }
    }

    @Test
    fun availableOrders_goOnlineThenRejectOneOfferAndAcceptTheOther() {
        offer(pickup = "ул. Кремлёвская, 1")
        val kept = offer()
        show { AvailableOrdersScreenAssembler(AvailableOrdersInputModel(coordinator)) }
        // The chip takes a tap once the shift has loaded (the offline state is shown).
        waitFor("Вы не на линии")
        tap("Не на линии")
        tap("Выйти на линию")
        waitFor("ул. Кремлёвская, 1")
        // Both offers have a hide button. The ancestor filter picks the one inside the
        // Kremlyovskaya card.
        compose.onNode(hasText("Скрыть") and hasAnyAncestor(hasText("ул. Кремлёвская, 1"))).performClick()
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); !shown("ул. Кремлёвская, 1") }
        // With the other card hidden, the only accept left belongs to kept, which is why the call
        // must name kept.
        tap("Принять")
        waitForCall("accepted $kept Current")
    }

    @Test
    fun offerDetails_showTheApproximateRouteAndAccept() {
        val id = offer()
        show { OrderDetailsAssembler(OrderDetailsInputModel(id, coordinator)) }
        waitFor("Маршрут построен приблизительно")
        tap("Принять заказ")
        waitForCall("accepted $id Current")
    }

    @Test
    fun activeOrder_fromThePickupEtaToTheCompletedOrder() {
        val id = accepted()
        show { ActiveOrderAssembler(ActiveOrderInputModel(id, coordinator)) }
        // Choosing a pickup ETA comes first. The remaining taps then walk the order from arrival
        // to completion.
        tap("~5 мин")
        tap("Я на месте")
        tap("Пассажир в машине")
        tap("Прибыл на место назначения")
        tap("Завершить поездку")
        tap("Завершить заказ")
        waitForCall("completed $id")
    }

    @Test
    fun activeOrder_cancelWithAReasonLeavesOnceAndLandsInTheInbox() {
        val id = onTheWay()
        show { ActiveOrderAssembler(ActiveOrderInputModel(id, coordinator)) }
        tap("Отменить заказ")
        tap("Клиент попросил отменить")
        tap("Подтвердить")
        waitForCall("continue")
        val inbox = runBlocking { standIn.koin.get<WorkerInboxRepository>().observe().first() }
        assertTrue(inbox.any { it.kind == WorkerInboxKind.OrderCanceled && it.jobId == id })
        // The reason chosen on screen must be stored on the backend's job.
        assertEquals(CancelReasonCode.CustomerRequest, runBlocking { jobs.clientJob(id).getOrThrow() }?.cancelReason)
        assertEquals(listOf("continue"), coordinator.calls)
    }

    @Test
    fun activeOrder_rejectFromTheMoreSheetLeavesTheScreenOnce() {
        val id = accepted()
        show { ActiveOrderAssembler(ActiveOrderInputModel(id, coordinator)) }
        waitFor("~5 мин")
        compose.onAllNodesWithContentDescription("Другие действия").onFirst().performClick()
        tap("Отказаться от заказа")
        tap("Слишком далеко")
        tap("Подтвердить")
        waitForCall("continue")
        // Lets any second navigation land before the check that exactly one call was made.
        compose.waitForIdle()
        assertEquals(listOf("continue"), coordinator.calls)
    }

    @Test
    fun completion_continueGoesBackToWork() {
        show { OrderCompletionAssembler(OrderCompletionInputModel("1 250 ₽", coordinator)) }
        waitFor("Заработано +1 250 ₽")
        tap("Продолжить")
        waitForCall("continue")
    }

    @Test
    fun myOrders_openCurrentCancelABookingAndBrowseHistory() {
        // Four orders: one completed, one canceled on the way, one current and one booked two
        // hours ahead.
        completed("ул. Чистопольская, 7")
        val canceled = onTheWay("ул. Ямашева, 2").also { runBlocking { jobs.cancelActive(it, CancelReasonCode.VehicleIssue, "").getOrThrow() } }
        val current = accepted("ул. Баумана, 10")
        accepted("ул. Декабристов, 4", inMinutes = 120)
        show { MyOrdersScreenAssembler(MyOrdersInputModel(coordinator)) }
        waitFor("ул. Чистопольская, 7")
        // Tapping the current order reports it as accepted with the Current assignment.
        tap("ул. Баумана, 10")
        waitForCall("accepted $current Current")
        tap("Отменить бронь")
        // Canceling the booking must remove its row from the screen.
        compose.waitUntil(10_000) { !shown("ул. Декабристов, 4") }
        tap("Отменённые")
        tap("ул. Ямашева, 2")
        waitForCall("history $canceled")
    }

    @Test
    fun upcomingDetails_cancelTheBooking() {
        val id = accepted(inMinutes = 120)
        show { UpcomingOrderDetailsAssembler(id, coordinator) }
        waitFor("Ожидает отправки к назначенному времени")
        tap("Отменить бронь")
        waitForCall("back")
        // The booking canceled on screen leaves no upcoming order on the backend.
        assertTrue(runBlocking { jobs.upcomingOrders().getOrThrow() }.isEmpty())
    }

    @Test
    fun historyDetails_findAnOrderNotCachedYet() {
        val id = completed("ул. Чистопольская, 7")
        show { HistoryOrderDetailsAssembler(id, coordinator) }
        waitFor("ул. Чистопольская, 7")
    }

    @Test
    fun earnings_countTheCompletedOrder() {
        completed("ул. Чистопольская, 7")
        show { EarningsScreenAssembler() }
        waitFor("Заказов: 1")
        // The route line joins the order's pickup to the fixed drop-off used by offer().
        waitFor("ул. Чистопольская, 7 → ул. Пушкина, 25")
    }
}
