/*
 * Checks the rules behind the order screens without any UI. Each test builds an ordersKoin graph
 * on runTest's backgroundScope over FakeJobs and the other fakes, drives a view model through its
 * methods, and compares its state and emitted events. main is an UnconfinedTestDispatcher
 * installed as Dispatchers.Main and passed to runTest, so coroutines start eagerly and a call's
 * effects can be checked on the next line without advancing time. record gathers a SharedFlow into
 * a list inside backgroundScope, which runTest cancels at the end.
 */
package ru.meltara.feature.orders

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_fill_required
import com.aspan.ui.my_orders_reminder_10
import com.aspan.ui.my_orders_reminder_30
import com.aspan.ui.my_orders_scheduled_ready
import com.aspan.ui.orders_accept_active_order
import com.aspan.ui.orders_accept_taken
import com.aspan.ui.orders_accept_unavailable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.LocationAccessState
import ru.meltara.domain.model.LocationPermission
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.ScheduleReminder
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.push.NotificationPermissionStatus
import ru.meltara.domain.repository.JobRepository
import org.koin.core.parameter.parametersOf
import ru.meltara.feature.orders.active.ActiveOrderViewModel
import ru.meltara.feature.orders.active.DriverActionFlow
import ru.meltara.feature.orders.available.AvailableOrdersViewModel
import ru.meltara.feature.orders.details.OrderDetailsEvent
import ru.meltara.feature.orders.details.OrderDetailsViewModel
import ru.meltara.feature.orders.myorders.MyOrdersViewModel

/** The rules the order screens rest on, through their view models over fake repositories. */
@OptIn(ExperimentalCoroutinesApi::class)
class OrdersRulesTest {
    private val main = UnconfinedTestDispatcher()

    @Before fun setMain() = Dispatchers.setMain(main)
    @After fun resetMain() = Dispatchers.resetMain()

    private fun TestScope.record(events: SharedFlow<OrdersScreenEvent>) =
        mutableListOf<OrdersScreenEvent>().also { list -> backgroundScope.launch { events.toList(list) } }

    private fun offer(id: String) = OrderOffer(id, OrderType.Taxi, "Абая 1", "Достык 5", "1 500 ₽")

    private fun warning(text: org.jetbrains.compose.resources.StringResource) = OrdersScreenEvent.Notice(SnackbarType.Warning, text)

    @Test
    fun acceptOutcomes() = runTest(main) {
        val jobs = FakeJobs().apply {
            offers.value = listOf(offer("a"), offer("b"), offer("c"), offer("d"))
            outcomes["b"] = AcceptOrderResult.Taken
            outcomes["c"] = AcceptOrderResult.ActiveOrderExists
            outcomes["d"] = AcceptOrderResult.Unavailable
        }
        val vm = ordersKoin(backgroundScope, jobs, FakeShifts(WorkerShiftStatus.Online)).get<AvailableOrdersViewModel>()
        val events = record(vm.events)
        // Four accepts in a row. With the unconfined dispatcher, each one is handled before the
        // next begins.
        listOf("a", "b", "c", "d").forEach(vm::onAccept)

        assertEquals(
            listOf(
                OrdersScreenEvent.Accepted("a", OrderAssignment.Current, offer("a")),
                warning(UiRes.string.orders_accept_taken),
                warning(UiRes.string.orders_accept_active_order),
                warning(UiRes.string.orders_accept_unavailable),
            ),
            events,
        )
        // Taken and unavailable offers leave the list and the feed is reloaded quietly; the order
        // blocked by an active one stays.
        assertEquals(ContentState.Content(listOf(offer("c"))), vm.state.value.screenState)
        assertEquals(3, jobs.offerLoads)
        // No accept may be left marked as in progress once all four have finished.
        assertNull(vm.state.value.acceptingOrderId)
    }

    @Test
    fun goingOnlinePassesTheLocationThenTheNotificationGate() = runTest(main) {
        // The permission is not yet decided, so going online has to ask for it first.
        val location = FakeLocation(LocationAccessState(LocationPermission.NotDetermined, true))
        // The notification prompt will be refused, and FakeNotifications then keeps Denied as its
        // status.
        val notifications = FakeNotifications(NotificationPermissionStatus.NotDetermined, answer = NotificationPermissionStatus.Denied)
        val shifts = FakeShifts()
        val vm = ordersKoin(backgroundScope, shifts = shifts, location = location, notifications = notifications)
            .get<AvailableOrdersViewModel>()
        val events = record(vm.events)
        fun state() = vm.state.value

        vm.onAppear()
        vm.onShiftChipClick()
        assertEquals(ShiftConfirm.GoOnline, state().shiftConfirm)
        vm.onConfirmShift()
        assertEquals(OrdersScreenEvent.RequestLocationPermission, events.last())
        assertNull(state().shiftConfirm)

        location.access = LocationAccessState(LocationPermission.Restricted, true)
        // The result is false both times, yet the dialogs differ: the dialog follows the access
        // state at the moment of the result.
        vm.onLocationPermissionResult(false)
        assertEquals(LocationGateDialog.Restricted, state().locationDialog)
        location.access = LocationAccessState(LocationPermission.Denied, true)
        vm.onLocationPermissionResult(false)
        assertEquals(LocationGateDialog.AppPermissionDenied, state().locationDialog)
        vm.onOpenLocationSettings()
        assertEquals(OrdersScreenEvent.OpenLocationSettings(LocationSettingsTarget.AppPermission), events.last())

        // Back from the settings: permission given, but location services are off.
        location.access = LocationAccessState(LocationPermission.Granted, false)
        // Coming back to the screen checks access again and finds location services off.
        vm.onSurfaceVisible(true)
        assertEquals(LocationGateDialog.EnableServices, state().locationDialog)
        vm.onOpenLocationSettings()
        assertEquals(OrdersScreenEvent.OpenLocationSettings(LocationSettingsTarget.LocationServices), events.last())

        // Services on: the notification prompt is refused, so the worker stays off the line.
        location.access = LocationAccessState(LocationPermission.Granted, true)
        vm.onSurfaceVisible(false)
        // Hiding and then showing the surface acts as a return from settings. Going online then
        // reaches the notification prompt, which answers Denied.
        vm.onSurfaceVisible(true)
        assertTrue(state().notificationsSettingsDialog)
        assertEquals(WorkerShiftStatus.Offline, shifts.shift.value.status)

        // Allowed in the system settings: coming back enters the line.
        vm.onOpenNotificationsSettings()
        assertEquals(1, notifications.settingsOpened)
        // Set directly, because the permission is granted in the system settings and not through
        // the prompt.
        notifications.status = NotificationPermissionStatus.Granted
        vm.onSurfaceVisible(false)
        // The next return finds notifications granted and completes going online.
        vm.onSurfaceVisible(true)
        assertEquals(WorkerShiftStatus.Online, shifts.shift.value.status)
        assertTrue(state().online)
        assertNull(state().shiftConfirm)
    }

    @Test
    fun bookedOrdersRemindOncePerStepAndOpenWhenTheirTimeComes() = runTest(main) {
        val jobs = FakeJobs()
        val vm = ordersKoin(backgroundScope, jobs).get<MyOrdersViewModel>()
        val events = record(vm.events)
        vm.onSurfaceVisible(true)
        // The booking is set 30 minutes ahead and shared by every version of the order below.
        val at = System.currentTimeMillis() + 30 * 60_000
        fun booked(reminder: ScheduleReminder, price: String = "900 ₽") =
            DriverOrder("u1", OrderType.Taxi, OrderStatus.Accepted, price, "Абая 1", "Достык 5", scheduledAtEpochMs = at, scheduleReminder = reminder)

        jobs.upcoming.value = listOf(booked(ScheduleReminder.In30Min))
        // The same 30-minute step with a new price must not remind a second time.
        jobs.upcoming.value = listOf(booked(ScheduleReminder.In30Min, price = "950 ₽"))
        jobs.upcoming.value = listOf(booked(ScheduleReminder.In10Min))
        jobs.upcoming.value = emptyList()
        // The booking leaves upcoming and shows up as current under the same id. That yields the
        // ready notice and then the event to open it.
        jobs.current.value = listOf(ActiveOrder("u1", OrderType.Taxi, OrderStatus.Accepted, "Абая 1", "Достык 5", "950 ₽", scheduledAtEpochMs = at))

        val info = { text: org.jetbrains.compose.resources.StringResource -> OrdersScreenEvent.Notice(SnackbarType.Info, text) }
        assertEquals(
            listOf(
                info(UiRes.string.my_orders_reminder_30),
                info(UiRes.string.my_orders_reminder_10),
                OrdersScreenEvent.Notice(SnackbarType.Success, UiRes.string.my_orders_scheduled_ready),
                OrdersScreenEvent.OpenActive("u1"),
            ),
            events,
        )
    }

    @Test
    fun anOtherReasonNeedsANoteBeforeItIsSent() = runTest(main) {
        val jobs = FakeJobs()
        jobs.current.value = listOf(ActiveOrder("o1", OrderType.Taxi, OrderStatus.Arriving, "Абая 1", "Достык 5", "1 500 ₽"))
        val vm = ordersKoin(backgroundScope, jobs).get<ActiveOrderViewModel> { parametersOf("o1") }
        fun state() = vm.state.value

        vm.onRequestCancel()
        // The reason is passed by its enum name.
        vm.onReasonSelected(CancelReasonCode.Other.name)
        assertTrue(state().otherNoteVisible)
        assertNull(state().otherReasonError)
        // Other with an empty note is refused: the error is set and the flow stays on choosing a
        // reason.
        vm.onSubmitReason()
        assertEquals(UiRes.string.feedback_fill_required, state().otherReasonError)
        assertEquals(DriverActionFlow.CancelReason, state().actionFlow)
        vm.onOtherReasonChanged("Спустило колесо")
        assertNull(state().otherReasonError)
    }

    @Test
    fun anOfferGoneWhileTheAssignedOrdersCannotBeFetchedIsCheckedAgain() = runTest(main) {
        val fake = FakeJobs().apply { offers.value = listOf(offer("a")) }
        var down = true
        // Delegates to fake except for these three members. down controls whether currentOrders
        // fails.
        val jobs = object : JobRepository by fake {
            override suspend fun order(orderId: String) = Result.success(offer(orderId))
            override suspend fun currentOrders() = if (down) Result.failure(AppFailure.Network) else fake.currentOrders()
            override suspend fun historyOrder(orderId: String): DriverOrder? = null
        }
        val vm = ordersKoin(backgroundScope, jobs).get<OrderDetailsViewModel> { parametersOf("a") }
        val events = mutableListOf<OrderDetailsEvent>().also { list -> backgroundScope.launch { vm.events.toList(list) } }

        // The offer leaves the feed while currentOrders fails. The view model reports the network
        // failure and does not mark the order unavailable.
        fake.offers.value = emptyList()
        assertEquals(listOf(OrderDetailsEvent.Failed(AppFailure.Network)), events)
        assertEquals(false, vm.state.value.unavailable)

        // Reachable again: the next change finds the order assigned to this driver.
        down = false
        // current is set before offers changes, because the check only runs again when the offers
        // feed emits.
        fake.current.value = listOf(ActiveOrder("a", OrderType.Taxi, OrderStatus.Accepted, "Абая 1", "Достык 5", "1 500 ₽"))
        fake.offers.value = listOf(offer("b"))
        assertEquals(OrderAssignment.Current, vm.state.value.openAssigned)
    }

    @Test
    fun aLateAnswerForTheEarlierHistoryFilterIsDropped() = runTest(main) {
        val answers = HashMap<DriverOrderHistoryFilter, CompletableDeferred<Result<List<DriverOrder>>>>()
        val jobs = object : JobRepository by FakeJobs() {
            // Each filter gets a deferred that stays open until the test completes it, so the test
            // decides the order of the answers.
            override suspend fun driverOrders(filter: DriverOrderHistoryFilter) = answers.getOrPut(filter) { CompletableDeferred() }.await()
        }
        val vm = ordersKoin(backgroundScope, jobs).get<MyOrdersViewModel>()
        fun done(id: String, status: OrderStatus) = DriverOrder(id, OrderType.Taxi, status, "900 ₽", "Абая 1", "Достык 5")

        // Switches to Canceled while the first request is still open. getValue below would throw
        // if that request had not been for Completed.
        vm.onHistoryFilter(DriverOrderHistoryFilter.Canceled)
        answers.getValue(DriverOrderHistoryFilter.Canceled).complete(Result.success(listOf(done("c", OrderStatus.Canceled))))
        // The Completed answer arrives last and must not replace the Canceled list.
        answers.getValue(DriverOrderHistoryFilter.Completed).complete(Result.success(listOf(done("d", OrderStatus.Completed))))
        assertEquals(ContentState.Content(listOf(done("c", OrderStatus.Canceled))), vm.state.value.historyState)
    }
}
