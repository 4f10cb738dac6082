/*
 * Runs the active-order screen for a single order id. It turns driver actions into use-case calls
 * and folds their results, server snapshots and driver location into one ActiveOrderUiState flow,
 * while one-off outcomes go out on a separate events flow. At startup it applies any pending order
 * held for the id, loads the order with retries, subscribes to order snapshots and starts
 * collecting location. While a request runs, acting or settingPickupEta is set; snapshots are
 * skipped during that time, and failures emit Failed and then resync from the server. Closed,
 * Canceled and Completed all pass through emitTerminal, which lets only the first one through.
 */
package ru.meltara.feature.orders.active

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.active_order_cancel_success
import com.aspan.ui.active_order_load_error
import com.aspan.ui.active_order_reject_success
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_request_in_progress
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.model.cancelDetails
import ru.meltara.domain.model.targetPoint
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.usecase.BuildRouteUseCase
import ru.meltara.domain.usecase.CancelActiveOrderUseCase
import ru.meltara.domain.usecase.CompleteOrderUseCase
import ru.meltara.domain.usecase.GetClientJobUseCase
import ru.meltara.domain.usecase.GetCurrentOrdersUseCase
import ru.meltara.domain.usecase.GetJobTimelineUseCase
import ru.meltara.domain.usecase.MarkArrivedAtDestinationUseCase
import ru.meltara.domain.usecase.MarkArrivedAtPickupUseCase
import ru.meltara.domain.usecase.ObserveCurrentOrdersUseCase
import ru.meltara.domain.usecase.RecordWorkerInboxUseCase
import ru.meltara.domain.usecase.RejectAssignmentUseCase
import ru.meltara.domain.usecase.ReportNoShowUseCase
import ru.meltara.domain.usecase.SetPickupEtaUseCase
import ru.meltara.domain.usecase.StartEnRouteUseCase
import ru.meltara.domain.usecase.StartTripUseCase

/**
 * Screen model for one order, identified by orderId. Every order it receives, whether from the
 * pending store, a load, a snapshot or an action result, is dropped unless its id equals orderId.
 */
class ActiveOrderViewModel(
    internal val orderId: String,
    private val getCurrentOrders: GetCurrentOrdersUseCase,
    private val observeCurrentOrders: ObserveCurrentOrdersUseCase,
    private val startEnRoute: StartEnRouteUseCase,
    private val markArrivedAtPickup: MarkArrivedAtPickupUseCase,
    private val setPickupEta: SetPickupEtaUseCase,
    private val startTrip: StartTripUseCase,
    private val markArrivedAtDestination: MarkArrivedAtDestinationUseCase,
    private val completeOrder: CompleteOrderUseCase,
    private val rejectAssignment: RejectAssignmentUseCase,
    private val reportNoShow: ReportNoShowUseCase,
    private val cancelActiveOrder: CancelActiveOrderUseCase,
    private val getJobTimeline: GetJobTimelineUseCase,
    private val getClientJob: GetClientJobUseCase,
    private val locationRepository: LocationRepository,
    internal val buildRoute: BuildRouteUseCase,
    internal val recordInbox: RecordWorkerInboxUseCase
) : ViewModel() {

    /**
     * The single source of screen state. The current order is not stored separately; it is read
     * back from screenState whenever that holds ContentState.Content.
     */
    internal val _uiState = MutableStateFlow(ActiveOrderUiState())
    val state: StateFlow<ActiveOrderUiState> = _uiState.asStateFlow()

    /**
     * With DROP_OLDEST and an extra buffer of 8, emit never suspends. If more than eight events
     * wait for a slow collector, the oldest undelivered one is dropped.
     */
    internal val _events = MutableSharedFlow<ActiveOrderEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val events: SharedFlow<ActiveOrderEvent> = _events.asSharedFlow()

    /**
     * The three jobs are handled differently: watchJob is replaced on each watch call, locationJob
     * is started only when not already active, and routeJob is cancelled only by a forced route
     * rebuild.
     */
    private var watchJob: Job? = null
    private var locationJob: Job? = null
    private var routeJob: Job? = null
    /**
     * Set by the first terminal event and never cleared anywhere in this class, so later Closed,
     * Canceled or Completed events are dropped.
     */
    private var terminalHandled = false
    /**
     * Limits route failures to one Failed event per forced rebuild. refreshRoute resets it when
     * force is true.
     */
    internal var routeErrorNotified = false
    /**
     * Holds the reason selection and the optional note. It is replaced with a fresh form whenever
     * a reject or cancel flow opens, is dismissed or finishes, so earlier input never carries
     * over.
     */
    private var reasonForm: DriverReasonForm = DriverReasonForm()

    init {
        // applyOrder here puts an already known order on screen right away. Because of that,
        // refresh skips the Loading state and loadWithRetry returns on its first check.
        PendingActiveOrderStore.consume(orderId)?.let(::applyOrder)
        refresh()
        watch()
        observeDriverLocation()
    }

    fun refresh() {
        viewModelScope.launch {
            // Loading is shown only when no order is on screen, so a manual refresh never blanks
            // content that is already visible.
            if (currentOrder() == null) {
                _uiState.update { it.copy(screenState = ContentState.Loading) }
            }
            loadWithRetry()
        }
    }

    fun onRequestChangePickupEta() {
        val order = currentOrder() ?: return
        // ETA changes are offered only in Accepted or Arriving, and only once an ETA exists (a
        // non-zero pickupEtaEpochMs). They are refused while any request is running.
        if (order.status != OrderStatus.Accepted && order.status != OrderStatus.Arriving) return
        if (order.pickupEtaEpochMs == 0L) return
        if (_uiState.value.acting || _uiState.value.settingPickupEta) return
        _uiState.update { it.copy(actionFlow = DriverActionFlow.ChangePickupEta) }
    }

    fun onPickupEtaSelected(minutes: Int) {
        if (_uiState.value.settingPickupEta || _uiState.value.acting) return
        val order = currentOrder() ?: return
        // In Accepted, choosing an ETA starts the trip to pickup through advance and shares the
        // acting flag. In Arriving, it only updates the ETA, under its own settingPickupEta flag.
        when (order.status) {
            OrderStatus.Accepted -> {
                _uiState.update { it.copy(actionFlow = DriverActionFlow.None) }
                advance { startEnRoute(order.id, minutes) }
            }

            OrderStatus.Arriving -> viewModelScope.launch {
                _uiState.update { it.copy(settingPickupEta = true) }
                try {
                    setPickupEta(orderId, minutes)
                        .onSuccess { updated ->
                            applyOrder(updated)
                            // The flow is closed only if it is still ChangePickupEta, so a
                            // different flow the user opened in the meantime is left alone.
                            _uiState.update { state ->
                                if (state.actionFlow == DriverActionFlow.ChangePickupEta) {
                                    state.copy(actionFlow = DriverActionFlow.None)
                                } else {
                                    state
                                }
                            }
                        }
                        .onFailure { error ->
                            _events.emit(ActiveOrderEvent.Failed(error.asAppFailure()))
                            syncFromServer()
                        }
                } finally {
                    // Runs on success, failure or cancellation, so the ETA controls never stay
                    // locked.
                    _uiState.update { it.copy(settingPickupEta = false) }
                }
            }

            else -> Unit
        }
    }

    fun onPrimaryAction() {
        val order = currentOrder() ?: return
        if (order.id != orderId) return
        if (_uiState.value.acting) return
        // Each status maps to the next step: Arriving marks arrival at pickup, Arrived starts the
        // trip, InProgress marks arrival at the destination. The last two statuses only open a
        // confirmation, and onConfirmComplete sends the request.
        when (order.status) {
            OrderStatus.Arriving -> advance { markArrivedAtPickup(order.id) }
            OrderStatus.Arrived -> advance { startTrip(order.id) }
            OrderStatus.InProgress -> advance { markArrivedAtDestination(order.id) }
            OrderStatus.ArrivedAtDestination,
            OrderStatus.AwaitingRecipient -> _uiState.update { it.copy(confirmComplete = true) }
            else -> Unit
        }
    }

    fun onRequestReject() {
        val order = currentOrder() ?: return
        if (!DriverActiveOrderActions.canReject(order) || _uiState.value.acting) return
        // Reset before opening so the UI fields below and the form controller start from the same
        // empty state.
        reasonForm = DriverReasonForm()
        _uiState.update {
            it.copy(
                actionFlow = DriverActionFlow.RejectReason,
                pendingAction = DriverPendingAction.Reject,
                selectedReasonId = null,
                otherReasonText = "",
                otherNoteVisible = false,
                otherReasonError = null
            )
        }
    }

    fun onRequestCancel() {
        val order = currentOrder() ?: return
        if (!DriverActiveOrderActions.canCancel(order) || _uiState.value.acting) return
        reasonForm = DriverReasonForm()
        _uiState.update {
            it.copy(
                actionFlow = DriverActionFlow.CancelReason,
                pendingAction = DriverPendingAction.Cancel,
                selectedReasonId = null,
                otherReasonText = "",
                otherNoteVisible = false,
                otherReasonError = null
            )
        }
    }

    fun onRequestNoShow() {
        val order = currentOrder() ?: return
        if (_uiState.value.acting) return
        // The no-show confirmation opens if either kind of no-show applies. onConfirmNoShow
        // decides which reason to send.
        if (!DriverActiveOrderActions.canReportPickupNoShow(order) &&
            !DriverActiveOrderActions.canReportRecipientNoShow(order)
        ) {
            return
        }
        _uiState.update {
            it.copy(
                actionFlow = DriverActionFlow.ConfirmNoShow,
                pendingAction = DriverPendingAction.NoShow
            )
        }
    }

    fun onDismissActionFlow() {
        // A flow cannot be dismissed while a request it started is still running.
        if (_uiState.value.acting || _uiState.value.settingPickupEta) return
        reasonForm = DriverReasonForm()
        _uiState.update {
            it.copy(
                actionFlow = DriverActionFlow.None,
                pendingAction = null,
                selectedReasonId = null,
                otherReasonText = "",
                otherNoteVisible = false,
                otherReasonError = null
            )
        }
    }

    fun onReasonSelected(reasonId: String) {
        if (_uiState.value.acting) return
        // The form controller owns the values and their visibility. syncReasonFormToUi then copies
        // them into the UI state.
        reasonForm.controller.onChange(reasonForm.reason, reasonId)
        syncReasonFormToUi()
    }

    fun onOtherReasonChanged(text: String) {
        if (_uiState.value.acting) return
        reasonForm.controller.onChange(reasonForm.otherNote, text)
        syncReasonFormToUi()
    }

    fun onSubmitReason() {
        if (_uiState.value.acting) return
        // The sync runs before the validity check, so validation errors reach the UI even when
        // submission stops here.
        val result = reasonForm.controller.validateForSubmit()
        syncReasonFormToUi()
        if (!result.isValid) return
        val reasonId = reasonForm.controller.stateOf(reasonForm.reason).value ?: return
        // A reason id with no matching code makes submit do nothing, with no error shown.
        val reasonCode = reasonIdToCode(reasonId) ?: return
        val otherNote = reasonForm.controller.stateOf(reasonForm.otherNote).value.trim()
        // pendingAction, set when the flow opened, decides between reject and cancel. NoShow and
        // null send nothing.
        when (_uiState.value.pendingAction) {
            DriverPendingAction.Reject -> submitReject(reasonCode, otherNote)
            DriverPendingAction.Cancel -> submitCancel(reasonCode, otherNote)
            else -> Unit
        }
    }

    fun onConfirmNoShow() {
        val order = currentOrder() ?: return
        if (_uiState.value.acting) return
        // When both kinds of no-show apply, the recipient no-show wins. The third argument is true
        // for every reason except RecipientNoShow.
        val reasonCode = if (DriverActiveOrderActions.canReportRecipientNoShow(order)) {
            CancelReasonCode.RecipientNoShow
        } else {
            DriverActiveOrderActions.pickupNoShowReason(order)
        }
        viewModelScope.launch {
            // The confirmation is closed and acting is set before the request, so repeat taps
            // return early.
            _uiState.update { it.copy(acting = true, actionFlow = DriverActionFlow.None) }
            try {
                reportNoShow(order.id, reasonCode, reasonCode != CancelReasonCode.RecipientNoShow)
                    .onSuccess { updated ->
                        when (updated.status) {
                            // Only a Canceled result ends the screen. Any other status is shown as
                            // the updated order.
                            OrderStatus.Canceled -> emitTerminal(ActiveOrderEvent.Canceled)
                            else -> applyOrder(updated)
                        }
                    }
                    .onFailure { error ->
                        _events.emit(ActiveOrderEvent.Failed(error.asAppFailure()))
                        syncFromServer()
                    }
            } finally {
                _uiState.update { it.copy(acting = false, pendingAction = null) }
            }
        }
    }

    fun onConfirmComplete() {
        val order = currentOrder() ?: return
        if (order.id != orderId || _uiState.value.acting) return
        // The second argument is built from the order id, so repeated attempts on order 42 all
        // send the same string, complete-42.
        advance { completeOrder(order.id, "complete-${order.id}") }
    }

    fun onDismissCompleteConfirm() {
        if (_uiState.value.acting) return
        _uiState.update { it.copy(confirmComplete = false) }
    }

    fun onUnavailable(reason: ButtonUnavailable) {
        // The in-progress notice is shown only for a Loading reason or while a request or ETA
        // update runs. Taps on controls that are unavailable for other reasons are ignored.
        if (reason != ButtonUnavailable.Loading &&
            !_uiState.value.acting &&
            !_uiState.value.settingPickupEta
        ) {
            return
        }
        viewModelScope.launch {
            _events.emit(
                ActiveOrderEvent.Notice(
                    SnackbarType.Info,
                    UiRes.string.feedback_request_in_progress
                )
            )
        }
    }

    /**
     * Reason options follow the open flow. NoShow and no flow both give an empty list.
     */
    fun reasonOptions(): List<CancelReasonCode> = when (_uiState.value.pendingAction) {
        DriverPendingAction.Reject -> DriverActiveOrderActions.rejectReasons()
        DriverPendingAction.Cancel -> DriverActiveOrderActions.cancelReasons()
        else -> emptyList()
    }

    private fun submitReject(reasonCode: CancelReasonCode, otherNote: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(acting = true) }
            // acting is cleared by clearActionFlow on success and directly on failure. There is no
            // finally block, so those are the only two places it is reset.
            rejectAssignment(orderId, reasonCode, otherNote)
                .onSuccess {
                    clearActionFlow()
                    _events.emit(
                        ActiveOrderEvent.Notice(
                            SnackbarType.Success,
                            UiRes.string.active_order_reject_success
                        )
                    )
                    // Here the success notice is emitted before the terminal event. In
                    // submitCancel the order is reversed, and emitTerminal sends its event from a
                    // coroutine of its own.
                    emitTerminal(ActiveOrderEvent.Closed)
                }
                .onFailure { error ->
                    _uiState.update { it.copy(acting = false) }
                    _events.emit(ActiveOrderEvent.Failed(error.asAppFailure()))
                    syncFromServer()
                }
        }
    }

    private fun submitCancel(reasonCode: CancelReasonCode, otherNote: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(acting = true) }
            cancelActiveOrder(orderId, reasonCode, otherNote)
                .onSuccess {
                    clearActionFlow()
                    emitTerminal(ActiveOrderEvent.Canceled)
                    _events.emit(
                        ActiveOrderEvent.Notice(
                            SnackbarType.Success,
                            UiRes.string.active_order_cancel_success
                        )
                    )
                }
                .onFailure { error ->
                    _uiState.update { it.copy(acting = false) }
                    _events.emit(ActiveOrderEvent.Failed(error.asAppFailure()))
                    syncFromServer()
                }
        }
    }

    /**
     * Clears acting together with all reason-flow fields. Successful reject and cancel use it.
     */
    private fun clearActionFlow() {
        reasonForm = DriverReasonForm()
        _uiState.update {
            it.copy(
                acting = false,
                actionFlow = DriverActionFlow.None,
                pendingAction = null,
                selectedReasonId = null,
                otherReasonText = "",
                otherNoteVisible = false,
                otherReasonError = null
            )
        }
    }

    /**
     * Copies the controller's view of both fields into the UI state. The note is shown when its
     * key is among visibleKeys, and its error is passed through toRequiredRes along with the
     * touched flag and whether submit was attempted.
     */
    private fun syncReasonFormToUi() {
        val snapshot = reasonForm.controller.snapshot.value
        val reason = reasonForm.controller.stateOf(reasonForm.reason)
        val otherNote = reasonForm.controller.stateOf(reasonForm.otherNote)
        _uiState.update {
            it.copy(
                selectedReasonId = reason.value,
                otherReasonText = otherNote.value,
                otherNoteVisible = DriverReasonField.OtherNote in snapshot.visibleKeys,
                otherReasonError = otherNote.error.toRequiredRes(
                    otherNote.touched,
                    snapshot.hasAttemptedSubmit
                )
            )
        }
    }

    private fun watch() {
        // Cancelling first ensures only one snapshot collector feeds applyOrdersSnapshot.
        watchJob?.cancel()
        watchJob = viewModelScope.launch {
            // Snapshots go through the watch helper, which also shows a stream error while
            // nothing is on screen yet.
            observeCurrentOrders().collect(ActiveOrderViewModelWatch(this@ActiveOrderViewModel))
        }
    }

    private fun observeDriverLocation() {
        // Return early so repeated calls never start a second location collector.
        if (locationJob?.isActive == true) return
        locationJob = viewModelScope.launch {
            collectDriverLocation(locationRepository) { location ->
                _uiState.update { it.copy(driverLocation = location) }
                // Every Ready location tries to build the first route. maybeBuildInitialRoute
                // returns immediately once a route exists or a build is under way.
                if (location is DriverLocationUiState.Ready) {
                    maybeBuildInitialRoute()
                }
            }
        }
    }

    private fun maybeBuildInitialRoute() {
        if (_uiState.value.routeGeoJson != null || routeJob?.isActive == true) return
        refreshRoute(force = false)
    }

    /**
     * A non-forced build runs only when there is no route, no build in flight and a known driver
     * point. A forced build cancels any running build and allows one new failure report. Both wait
     * out their debounce, then read the driver point and target again, so the newest values are
     * used.
     */
    private fun refreshRoute(force: Boolean) {
        val order = currentOrder() ?: return
        // Orders without a target point never get a route.
        targetPoint(order) ?: return
        if (!force) {
            if (_uiState.value.routeGeoJson != null || routeJob?.isActive == true) return
            if (_uiState.value.driverPoint == null) return
        } else {
            routeJob?.cancel()
            routeErrorNotified = false
        }
        val debounce = if (force) RouteForceRebuildDebounce else RouteRebuildDebounce
        routeJob = viewModelScope.launch {
            delay(debounce)
            // If the driver point or target disappeared during the debounce, the job ends without
            // touching the route.
            val from = _uiState.value.driverPoint ?: return@launch
            val target = currentOrder()?.let { targetPoint(it) } ?: return@launch
            buildRoute(from, target)
                .onSuccess { route ->
                    _uiState.update {
                        it.copy(
                            routeGeoJson = route.geoJson,
                            routeIsApproximate = route.isApproximate,
                            routeEtaSeconds = route.etaSeconds
                        )
                    }
                }
                .onFailure { error ->
                    // Only the first route failure after a rebuild is reported.
                    if (!routeErrorNotified) {
                        routeErrorNotified = true
                        _events.emit(ActiveOrderEvent.Failed(error.asAppFailure()))
                    }
                }
        }
    }

    /**
     * Makes at most 5 requests with 4 RetryDelay pauses between them. The bare returns inside
     * the inline onSuccess/onFailure leave this function, not just the lambda.
     */
    private suspend fun loadWithRetry() {
        // The order may not be listed yet; retry before giving up and closing the screen.
        repeat(MaxLoadAttempts) { attempt ->
            if (currentOrder()?.id == orderId) return
            // Every attempt fetches the full list of current orders and searches it for orderId.
            getCurrentOrders()
                .onSuccess { orders ->
                    orders.find { it.id == orderId }
                        ?.let { order ->
                            applyOrder(order)
                            return
                        }
                    // Attempts 0 to 3 wait and retry, and attempt 4 is the last. If the order is
                    // missing from all five lists, the screen closes unless the order has reached
                    // the screen by another path in the meantime.
                    if (attempt < 4) {
                        delay(RetryDelay)
                    } else {
                        if (currentOrder()?.id != orderId) closeScreen()
                        return
                    }
                }
                .onFailure { error ->
                    if (currentOrder()?.id == orderId) return
                    if (attempt < 4) {
                        delay(RetryDelay)
                    } else if (!hasContent()) {
                        _uiState.update {
                            it.copy(
                                screenState = ContentState.Error(
                                    code = error.asAppFailure().code,
                                    message = UiRes.string.active_order_load_error
                                )
                            )
                        }
                    }
                }
        }
    }

    /**
     * Runs one step-changing request. Setting acting also closes the completion confirmation, and
     * the finally block clears acting whatever the outcome.
     */
    private fun advance(block: suspend () -> Result<ActiveOrder>) {
        viewModelScope.launch {
            _uiState.update { it.copy(acting = true, confirmComplete = false) }
            try {
                block()
                    .onSuccess { order ->
                        if (order.id != orderId) return@onSuccess
                        // A Completed result ends the screen and passes the order's price with the
                        // event, without showing the order.
                        if (order.status == OrderStatus.Completed) {
                            emitTerminal(
                                ActiveOrderEvent.Completed(
                                    orderId = order.id,
                                    price = order.price
                                )
                            )
                        } else {
                            applyOrder(order)
                        }
                    }
                    .onFailure { error ->
                        _events.emit(ActiveOrderEvent.Failed(error.asAppFailure()))
                        // After a failure, the server copy decides whether the screen shows a
                        // newer state or ends.
                        syncFromServer()
                    }
            } finally {
                _uiState.update { it.copy(acting = false) }
            }
        }
    }

    private suspend fun syncFromServer() {
        // If the fetch fails, the resync is skipped silently and the current state stays as it is.
        val orders = getCurrentOrders().getOrNull() ?: return
        val order = orders.find { it.id == orderId }
        when {
            order == null -> {
                // An order missing from the server list closes the screen only if that order is on
                // screen. With nothing displayed, this path does nothing.
                if (currentOrder()?.id == orderId) closeScreen()
            }

            order.status == OrderStatus.Canceled ->
                emitTerminal(ActiveOrderEvent.Canceled)

            order.status == OrderStatus.Completed ->
                emitTerminal(
                    ActiveOrderEvent.Completed(
                        orderId = order.id,
                        price = order.price
                    )
                )

            else -> applyOrder(order)
        }
    }

    /**
     * Called with every snapshot that the watch helper forwards.
     */
    internal suspend fun applyOrdersSnapshot(orders: List<ActiveOrder>) {
        // Snapshots are ignored while an action is running.
        if (_uiState.value.acting || _uiState.value.settingPickupEta) return
        val order = orders.find { it.id == orderId }
        when {
            order == null -> {
                // A missing order does not close the screen while that order is on screen, or
                // while the shown order is Completed. Only when neither holds does absence close
                // it.
                if (currentOrder()?.id == orderId ||
                    currentOrder()?.status == OrderStatus.Completed
                ) {
                    return
                }
                closeScreen()
            }

            order.status == OrderStatus.Completed ->
                emitTerminal(
                    ActiveOrderEvent.Completed(
                        orderId = order.id,
                        price = order.price
                    )
                )

            order.status == OrderStatus.Canceled ->
                emitTerminal(ActiveOrderEvent.Canceled)

            else -> applyOrder(order)
        }
    }

    private fun closeScreen() {
        emitTerminal(ActiveOrderEvent.Closed)
    }

    private fun emitTerminal(event: ActiveOrderEvent) {
        // Once-only guard. The flag is set before the state update and the launch, so a second
        // call returns early even while the first is still being delivered.
        if (terminalHandled) return
        terminalHandled = true
        // closed is true only for Closed. Canceled and Completed leave it false, and applyOrder
        // resets it to false.
        _uiState.update { it.copy(closed = event is ActiveOrderEvent.Closed) }
        // Delivery runs in its own coroutine through ActiveOrderViewModelEmitTerminal.
        viewModelScope.launch {
            ActiveOrderViewModelEmitTerminal(this@ActiveOrderViewModel, event).execute()
        }
    }

    private fun applyOrder(order: ActiveOrder) {
        if (order.id != orderId) return
        // On the first apply nothing is on screen, so previousTarget is null. For an order that
        // has a target, targetChanged is then true and a forced route build starts.
        val previousTarget = currentOrder()?.let { targetPoint(it) }
        val targetChanged = previousTarget != targetPoint(order)
        // A changed target clears the route, its approximate flag and its ETA, so a route to the
        // old point is never shown against the new one.
        _uiState.update { state ->
            state.copy(
                screenState = ContentState.Content(order),
                closed = false,
                routeGeoJson = if (targetChanged) null else state.routeGeoJson,
                routeIsApproximate = if (targetChanged) false else state.routeIsApproximate,
                routeEtaSeconds = if (targetChanged) null else state.routeEtaSeconds
            )
        }
        // Every applied order reloads the timeline and client job, even when neither has changed.
        refreshJobContext()
        // A changed target forces a rebuild with the force debounce. Otherwise a route is built
        // only if none exists yet.
        if (targetChanged) {
            refreshRoute(force = true)
        } else {
            maybeBuildInitialRoute()
        }
    }

    private fun refreshJobContext() {
        viewModelScope.launch {
            // A failed timeline load becomes an empty list. A failed job load leaves cancelDetails
            // null, whatever the timeline holds.
            val timeline = getJobTimeline(orderId).getOrElse { emptyList() }
            val job = getClientJob(orderId).getOrNull()
            val details = job?.let { cancelDetails(it, timeline) }
            _uiState.update {
                it.copy(
                    timeline = timeline,
                    cancelDetails = details
                )
            }
        }
    }

    /**
     * Returns null during Loading and Error, so every action that starts with currentOrder does
     * nothing until content is shown.
     */
    internal fun currentOrder(): ActiveOrder? =
        (_uiState.value.screenState as? ContentState.Content)?.data

    internal fun hasContent(): Boolean = currentOrder() != null

}
