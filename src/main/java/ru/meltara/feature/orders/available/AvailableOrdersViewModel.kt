/*
 * Drives the available-orders screen through one MutableStateFlow of AvailableOrdersUiState plus a
 * buffered event flow for one-shot effects such as navigation, snackbars and permission requests.
 * Shift status from observeWorkerShift is the master switch: onShiftStatus flips the screen
 * between Offline and Loading and starts or stops the live watch, while load() fetches one-off
 * snapshots, and both feed applySnapshot. Going on shift runs a chain of confirmation, location
 * gate, notification gate and enterLine, with pendingGoOnline marking that the chain is still open
 * so a return from settings can resume it. An onboarding-required failure on any path diverts to
 * registration.
 */
package ru.meltara.feature.orders.available

import com.aspan.ui.components.error.ContentState
import ru.meltara.domain.model.OrderOffer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.aspan.ui.UiRes
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_request_in_progress
import com.aspan.ui.orders_accept_active_order
import com.aspan.ui.orders_accept_taken
import com.aspan.ui.orders_accept_unavailable
import com.aspan.ui.orders_offer_rejected
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.LocationAccessAdvance
import ru.meltara.domain.model.LocationAccessStep
import ru.meltara.domain.model.LocationShareState
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.push.NotificationPermissionStatus
import ru.meltara.domain.repository.toRegistrationStep
import ru.meltara.domain.usecase.AcceptOrderUseCase
import ru.meltara.domain.usecase.GetAvailableOrdersUseCase
import ru.meltara.domain.usecase.GetLocationAccessStateUseCase
import ru.meltara.domain.usecase.GetWorkerShiftUseCase
import ru.meltara.domain.usecase.GoOfflineUseCase
import ru.meltara.domain.usecase.GoOnlineUseCase
import ru.meltara.domain.usecase.HasLocationPermissionUseCase
import ru.meltara.domain.usecase.ObserveAvailableOrdersUseCase
import ru.meltara.domain.usecase.ObserveWorkerShiftUseCase
import ru.meltara.domain.usecase.RecordWorkerInboxUseCase
import ru.meltara.domain.usecase.RejectOfferUseCase
import ru.meltara.domain.usecase.ResolveStartupDestinationUseCase
import ru.meltara.domain.usecase.ShareLocationSession
import ru.meltara.feature.orders.LocationGateDialog
import ru.meltara.feature.orders.LocationSettingsTarget
import ru.meltara.feature.orders.OrdersScreenEvent
import ru.meltara.feature.orders.ShiftActionPhase
import ru.meltara.feature.orders.ShiftConfirm

/** Убирает заказ с указанным id из списка; пустой список переводит экран в Empty. */
internal fun AvailableOrdersUiState.removeOrder(orderId: String): AvailableOrdersUiState {
    // Only Content has a list to filter. Loading, Empty, Offline or Error all yield an empty list,
    // so they become Empty. For example, Content [a, b] minus b gives Content [a], and Content [a]
    // minus a gives Empty.
    val remainingOrders = (screenState as? ContentState.Content)
        ?.data
        ?.filterNot { order -> order.id == orderId }
        .orEmpty()
    return copy(
        screenState = if (remainingOrders.isEmpty()) {
            ContentState.Empty
        } else {
            ContentState.Content(remainingOrders)
        },
    )
}

/**
 * Available orders feed MVI. Loads the feed, watches the worker shift (state-aware empty/offline
 * content), gates the location + notification permissions before entering the line, and routes
 * accept/reject outcomes (incl. [AcceptOrderResult.ActiveOrderExists] and auth→Registration).
 */
class AvailableOrdersViewModel(
    internal val getAvailableOrders: GetAvailableOrdersUseCase,
    private val observeAvailableOrders: ObserveAvailableOrdersUseCase,
    private val acceptOrder: AcceptOrderUseCase,
    private val rejectOffer: RejectOfferUseCase,
    private val observeWorkerShift: ObserveWorkerShiftUseCase,
    private val getWorkerShift: GetWorkerShiftUseCase,
    private val hasLocationPermission: HasLocationPermissionUseCase,
    private val getLocationAccess: GetLocationAccessStateUseCase,
    private val goOnline: GoOnlineUseCase,
    private val goOffline: GoOfflineUseCase,
    private val shareLocationSession: ShareLocationSession,
    private val resolveStartup: ResolveStartupDestinationUseCase,
    internal val recordInbox: RecordWorkerInboxUseCase,
    private val notificationPermission: NotificationPermissionGateway,
) : ViewModel() {

    /**
     * This is internal so that AvailableOrdersSnapshotCollector can read and update it. All writes
     * go through update {}, so each change is an atomic read-modify-write of the latest state.
     */
    internal val _uiState = MutableStateFlow(AvailableOrdersUiState())
    val state: StateFlow<AvailableOrdersUiState> = _uiState.asStateFlow()

    /**
     * With 8 extra buffer slots and DROP_OLDEST, emit never suspends, and a burst beyond 8 pending
     * events loses the oldest ones. There is no replay, so events emitted while nothing collects
     * are not kept.
     */
    internal val _events = MutableSharedFlow<OrdersScreenEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<OrdersScreenEvent> = _events.asSharedFlow()

    /**
     * Written only by onSurfaceVisible. Together with the online flag, it decides in syncWatching
     * whether the watch runs.
     */
    private var surfaceVisible: Boolean = false
    /**
     * Non-null while the live feed collection runs. startWatching checks it to avoid a second
     * collector, and stopWatching cancels and clears it.
     */
    private var watchJob: Job? = null
    /**
     * Null until the first shift status arrives, so that first status always counts as a change in
     * onShiftStatus, whether it is on duty or not.
     */
    private var lastOnline: Boolean? = null
    /**
     * Guards load() against overlapping fetches. It is cleared in load's finally block and also by
     * stopWatching.
     */
    internal var loadInFlight: Boolean = false

    /** True while a shift-on resolution is in flight after an in-app permission request. */
    private var pendingGoOnline: Boolean = false

    /**
     * The three collectors below start when the view model is created and run in viewModelScope
     * until it is cleared.
     */
    init {
        // Observe the shift first so state-aware content is correct on the first emission.
        viewModelScope.launch {
            // distinctUntilChanged works on the mapped status, so repeated shift emissions with
            // the same status do not re-run onShiftStatus, while a switch between Online and Busy
            // still does.
            observeWorkerShift()
                .map { it.status }
                .distinctUntilChanged()
                .collect { status -> onShiftStatus(status) }
        }
        // Track location sharing session transitions; a failed session takes the line offline.
        viewModelScope.launch {
            // Seeded with Idle, so a first emission that is already Failed still counts as a
            // transition and triggers going offline.
            var previous: LocationShareState = LocationShareState.Idle
            shareLocationSession.state.collect { current ->
                if (current is LocationShareState.Failed && previous !is LocationShareState.Failed) {
                    // Only the edge into Failed acts here; further Failed emissions are ignored
                    // until the state leaves Failed. If goOffline fails, the UI is left unchanged.
                    goOffline().onSuccess {
                        _uiState.update { it.copy(shiftStatus = WorkerShiftStatus.Offline, shiftLoading = false) }
                        // The silent reload keeps the current content on failure. load() itself
                        // returns early unless the state's online flag is set.
                        load(silent = true)
                    }
                }
                previous = current
            }
        }
        // Mirrors the sharing state into the UI and warns once when it fails.
        viewModelScope.launch {
            // This second collector of the same flow gets its own LocationShareCollector, whose
            // previous value starts at Idle, so it tracks transitions independently of the
            // collector above.
            shareLocationSession.state.collect(LocationShareCollector(this@AvailableOrdersViewModel, Ref.ObjectRef<LocationShareState>().apply { element = LocationShareState.Idle }))
        }
    }

    /**
     * Only the shift is re-read here. The feed watch is controlled separately by onSurfaceVisible.
     */
    fun onAppear() = refresh()

    /** Start/stop the live feed watch with the feed surface visibility (also covers Retry). */
    fun onSurfaceVisible(visible: Boolean) {
        // Repeated calls with the same visibility do nothing, so the pending gate is re-checked
        // only on a real hidden-to-visible change.
        if (surfaceVisible == visible) return
        surfaceVisible = visible
        syncWatching()
        // If the user came back to this surface while a permission/services gate was pending
        // (e.g. from the system settings intent), re-check and continue automatically.
        if (visible && pendingGoOnline) advanceLocationAccess()
    }

    /**
     * shiftLoading stays raised while the shift is fetched. An Online or Busy shift that lacks
     * location or notification permission is taken offline and the matching gate is started.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(shiftLoading = true) }
            getWorkerShift()
                .onSuccess { shift ->
                    // A restored online session needs runtime location; if it is missing the line
                    // must not advertise availability — drop offline and explain the requirement.
                    val online = shift.status == WorkerShiftStatus.Online ||
                        shift.status == WorkerShiftStatus.Busy
                    if (online) {
                        if (!hasLocationPermission()) {
                            // The goOffline result is not checked here, and the shift status in
                            // the UI is not updated directly by this branch.
                            goOffline()
                            // This sets pendingGoOnline, so once location is granted the chain
                            // continues to the notification check and enterLine, bringing the
                            // worker back on shift.
                            promptLocationAccess()
                        } else if (notificationPermission.currentStatus() != NotificationPermissionStatus.Granted) {
                            // Geolocation is present but notifications are not granted: drop
                            // offline and ask for them.
                            goOffline()
                            // Location is already present here, so the chain starts at the
                            // notification gate. A grant there calls enterLine.
                            promptNotificationAccess()
                        }
                    }
                    // Reached for offline shifts too. The gates started above run in their own
                    // coroutines and may still be pending at this point.
                    _uiState.update { it.copy(shiftLoading = false) }
                }
                .onFailure { error ->
                    // No worker profile yet is recoverable: hand off to registration, not offline.
                    if (openRegistrationIfNeeded(error)) return@launch
                    // Any other failure to read the shift shows the Offline screen.
                    _uiState.update { it.copy(shiftLoading = false, screenState = ContentState.Offline) }
                }
        }
    }

    fun onShiftChipClick() {
        val current = _uiState.value
        // While the shift is loading or a shift action is running, a tap only shows the
        // in-progress notice and opens no dialog.
        if (current.shiftLoading || current.shiftBusy) {
            noticeInProgress()
            return
        }
        // Every transition goes through an explicit confirmation.
        _uiState.update { state ->
            state.copy(
                shiftConfirm = if (current.online) ShiftConfirm.GoOffline else ShiftConfirm.GoOnline,
            )
        }
    }

    fun onDismissShiftConfirm() {
        // Dismissal is ignored while a shift action runs, so the dialog cannot be closed
        // mid-action.
        if (_uiState.value.shiftBusy) return
        _uiState.update { it.copy(shiftConfirm = null) }
    }

    fun onConfirmShift() {
        if (_uiState.value.shiftBusy) return
        // When no confirmation is open, nothing happens.
        when (_uiState.value.shiftConfirm) {
            ShiftConfirm.GoOnline -> requestGoOnlineFromConfirm()
            ShiftConfirm.GoOffline -> leaveLine()
            null -> Unit
        }
    }

    // ── Permission gate ──────────────────────────────────────────────────────────────────────

    fun onLocationPermissionResult(granted: Boolean) {
        // A grant goes straight to the notification gate. A denial re-reads the access state
        // through advanceLocationAccess, which does nothing unless pendingGoOnline is still set.
        if (granted) {
            // Geolocation is granted; the line additionally needs lock-screen alerts.
            _uiState.update { it.copy(locationDialog = null) }
            ensureNotificationsThenEnterLine()
        } else {
            advanceLocationAccess()
        }
    }

    fun onDismissLocationPermission() {
        // Clearing the flag cancels the go-online chain, so a later return to the surface will not
        // resume it.
        pendingGoOnline = false
        _uiState.update { it.copy(locationDialog = null) }
    }

    fun onOpenLocationSettings() {
        // Services-off and permission-denied are different remediations: the location switch is
        // only reachable under device settings, while a denied permission opens the app's
        // permission page.
        val target = when (_uiState.value.locationDialog) {
            LocationGateDialog.EnableServices -> LocationSettingsTarget.LocationServices
            // With no dialog open, the fallback target is the app permission page.
            LocationGateDialog.AppPermissionDenied, LocationGateDialog.Restricted, null ->
                LocationSettingsTarget.AppPermission
        }
        _uiState.update { it.copy(locationDialog = null) }
        // pendingGoOnline stays set, so when the surface becomes visible again onSurfaceVisible
        // re-runs the location gate.
        viewModelScope.launch { _events.emit(OrdersScreenEvent.OpenLocationSettings(target)) }
    }

    fun onDismissNotificationsSettings() {
        // Declining the sheet cancels the go-online chain.
        pendingGoOnline = false
        _uiState.update { it.copy(notificationsSettingsDialog = false) }
    }

    fun onOpenNotificationsSettings() {
        _uiState.update { it.copy(notificationsSettingsDialog = false) }
        // pendingGoOnline is kept. A return to the surface re-runs advanceLocationAccess, which
        // can reach the notification check again once location is available.
        notificationPermission.openSystemSettings()
    }

    // ── Feed ─────────────────────────────────────────────────────────────────────────────────

    fun onFilterSelected(filter: AvailableOrderFilter) {
        // Only stores the filter. No reload or re-filter happens here.
        _uiState.update { it.copy(filter = filter) }
    }

    /**
     * A silent load keeps what is on screen: the refreshing indicator appears only over existing
     * content, and a failure becomes a Failed event. A normal load switches to Loading, and a
     * failure becomes an error state.
     */
    fun load(silent: Boolean = false) {
        if (!_uiState.value.online) return
        // Do not stack a second fetch while one is already in flight.
        if (loadInFlight) return
        // The flag is set before launching, so a second call made before the coroutine starts is
        // already rejected.
        loadInFlight = true
        viewModelScope.launch {
            try {
                // For example, a silent load over Content sets refreshing = true, a silent load
                // over Empty sets it false, and a normal load replaces anything with Loading.
                _uiState.update { if (silent) it.copy(refreshing = it.screenState is ContentState.Content) else it.copy(screenState = ContentState.Loading) }
                // Success goes through applySnapshot, which discards the list if the worker has
                // gone offline in the meantime.
                getAvailableOrders()
                    .onSuccess { applySnapshot(it) }
                    .onFailure { error ->
                        if (openRegistrationIfNeeded(error)) return@onFailure
                        _uiState.update { state ->
                            state.copy(screenState = if (silent) state.screenState else ContentState.error(error.asAppFailure()))
                        }
                        if (silent) _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                    }
            } finally {
                // This runs on success, failure and cancellation, so the overlap guard and the
                // refreshing indicator are released however the coroutine ends.
                loadInFlight = false
                _uiState.update { it.copy(refreshing = false) }
            }
        }
    }

    fun onDetails(orderId: String) {
        viewModelScope.launch { _events.emit(OrdersScreenEvent.OpenDetails(orderId)) }
    }

    fun onAccept(orderId: String) {
        // An offline worker cannot accept orders.
        if (!_uiState.value.online) return
        // Only one accept or reject runs at a time across all orders. A tap while one is pending
        // is ignored without feedback here; onUnavailable handles the notice.
        if (_uiState.value.acceptingOrderId != null || _uiState.value.rejectingOrderId != null) return
        viewModelScope.launch {
            _uiState.update { it.copy(acceptingOrderId = orderId) }
            try {
                // Stable per-order idempotency key.
                val idempotencyKey = "accept-$orderId"
                acceptOrder(orderId, idempotencyKey)
                    .onSuccess { result ->
                        when (result) {
                            is AcceptOrderResult.Accepted -> {
                                // A successful accept removes the order locally and passes the
                                // assignment and order to the screen. No reload follows.
                                _uiState.update { it.removeOrder(orderId) }
                                _events.emit(OrdersScreenEvent.Accepted(orderId, result.assignment, result.order))
                            }
                            AcceptOrderResult.Taken -> {
                                // Taken and Unavailable both drop the offer locally, warn, and
                                // reload silently to resync the rest of the feed.
                                _uiState.update { it.removeOrder(orderId) }
                                _events.emit(OrdersScreenEvent.Notice(SnackbarType.Warning, UiRes.string.orders_accept_taken))
                                load(silent = true)
                            }
                            AcceptOrderResult.ActiveOrderExists -> {
                                // The offer stays in the list, and only a warning is shown.
                                _events.emit(OrdersScreenEvent.Notice(SnackbarType.Warning, UiRes.string.orders_accept_active_order))
                            }
                            AcceptOrderResult.Unavailable -> {
                                _uiState.update { it.removeOrder(orderId) }
                                _events.emit(OrdersScreenEvent.Notice(SnackbarType.Warning, UiRes.string.orders_accept_unavailable))
                                load(silent = true)
                            }
                        }
                    }
                    .onFailure { error ->
                        if (openRegistrationIfNeeded(error)) return@onFailure
                        // Other failures leave the list untouched and surface as a Failed event.
                        _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                    }
            } finally {
                // Cleared in finally, so the accept/reject guard is released even when the
                // coroutine is cancelled.
                _uiState.update { it.copy(acceptingOrderId = null) }
            }
        }
    }

    fun onReject(orderId: String) {
        if (!_uiState.value.online) return
        if (_uiState.value.acceptingOrderId != null || _uiState.value.rejectingOrderId != null) return
        viewModelScope.launch {
            _uiState.update { it.copy(rejectingOrderId = orderId) }
            try {
                rejectOffer(orderId)
                    .onSuccess {
                        // On success the offer disappears at once, an info notice shows, and the
                        // feed reloads silently.
                        _uiState.update { it.removeOrder(orderId) }
                        _events.emit(OrdersScreenEvent.Notice(SnackbarType.Info, UiRes.string.orders_offer_rejected))
                        load(silent = true)
                    }
                    .onFailure { error ->
                        if (openRegistrationIfNeeded(error)) return@onFailure
                        _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                        // A failed reject also reloads silently; the offer itself was not removed
                        // locally.
                        load(silent = true)
                    }
            } finally {
                // Cleared in finally, so the accept/reject guard is released even when the
                // coroutine is cancelled.
                _uiState.update { it.copy(rejectingOrderId = null) }
            }
        }
    }

    fun onUnavailable(reason: ButtonUnavailable) {
        // The notice shows only when work is pending: a Loading reason, a running shift action, or
        // an accept or reject in progress. Any other reason with nothing pending returns silently.
        if (reason != ButtonUnavailable.Loading && !_uiState.value.shiftBusy &&
            _uiState.value.acceptingOrderId == null && _uiState.value.rejectingOrderId == null
        ) {
            return
        }
        noticeInProgress()
    }

    // ── Internals ────────────────────────────────────────────────────────────────────────────

    private fun requestGoOnlineFromConfirm() {
        // Shift-on is only committed from the confirmation dialog.
        requestGoOnline()
    }

    private fun requestGoOnline() {
        // The flag must be set first, or advanceLocationAccess returns immediately.
        pendingGoOnline = true
        advanceLocationAccess()
    }

    private fun promptLocationAccess() {
        pendingGoOnline = true
        advanceLocationAccess()
    }

    private fun advanceLocationAccess() {
        if (!pendingGoOnline) return
        // The advancing rule is the domain's; the VM keeps only sessions, dialogs and effects.
        when (LocationAccessAdvance.next(getLocationAccess(), true)) {
            LocationAccessStep.EnterLine -> {
                // Permission granted → make sure lock-screen alerts exist before promising them.
                _uiState.update { it.copy(locationDialog = null) }
                ensureNotificationsThenEnterLine()
            }
            LocationAccessStep.RequestSystemPermission -> {
                // The confirmation is closed so only the system prompt remains. pendingGoOnline
                // stays set for the answer that follows.
                _uiState.update { it.copy(locationDialog = null, shiftConfirm = null) }
                viewModelScope.launch { _events.emit(OrdersScreenEvent.RequestLocationPermission) }
            }
            LocationAccessStep.ShowEnableServicesDialog ->
                _uiState.update { it.copy(locationDialog = LocationGateDialog.EnableServices, shiftConfirm = null) }
            LocationAccessStep.ShowPermissionDeniedDialog ->
                _uiState.update { it.copy(locationDialog = LocationGateDialog.AppPermissionDenied, shiftConfirm = null) }
            LocationAccessStep.ShowRestrictedDialog ->
                _uiState.update { it.copy(locationDialog = LocationGateDialog.Restricted, shiftConfirm = null) }
            // Nothing pending is nothing to do.
            LocationAccessStep.Idle -> Unit
        }
    }

    private fun promptNotificationAccess() {
        // This marks the chain as open before resolving, so a settings sheet shown below can still
        // be resumed from onSurfaceVisible.
        pendingGoOnline = true
        // Keep the gate pending and let the resolver show the matching sheet.
        ensureNotificationsThenEnterLine()
    }

    /**
     * Resolves lock-screen alert access before the line can be entered. Declining keeps the
     * worker offline and shows the notification settings sheet.
     */
    private fun ensureNotificationsThenEnterLine() {
        viewModelScope.launch {
            when (notificationPermission.currentStatus()) {
                NotificationPermissionStatus.Granted -> {
                    // The chain is closed before entering the line, so later surface returns do
                    // not restart it.
                    pendingGoOnline = false
                    _uiState.update { it.copy(notificationsSettingsDialog = false) }
                    enterLine()
                }
                NotificationPermissionStatus.NotDetermined -> {
                    // All dialogs are cleared before the system request, so nothing overlays it.
                    _uiState.update {
                        it.copy(notificationsSettingsDialog = false, locationDialog = null, shiftConfirm = null)
                    }
                    val resolved = notificationPermission.requestPermission()
                    if (resolved == NotificationPermissionStatus.Granted) {
                        pendingGoOnline = false
                        enterLine()
                    } else {
                        // A refusal keeps pendingGoOnline set and opens the settings sheet. Its
                        // dismiss cancels the chain, while its open action leaves the chain
                        // pending.
                        _uiState.update { it.copy(notificationsSettingsDialog = true) }
                    }
                }
                // Denied skips the system request and goes straight to the settings sheet.
                NotificationPermissionStatus.Denied ->
                    _uiState.update {
                        it.copy(notificationsSettingsDialog = true, locationDialog = null, shiftConfirm = null)
                    }
            }
        }
    }

    private fun enterLine() {
        // Skipped while another shift action runs. Both callers have already cleared
        // pendingGoOnline by then.
        if (_uiState.value.shiftBusy) return
        viewModelScope.launch {
            // The phase goes Locating, then Submitting through the callback below, then Idle.
            // shiftConfirm is held at GoOnline while the request runs.
            _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Locating, shiftConfirm = ShiftConfirm.GoOnline) }
            // The lambda only switches the phase to Submitting; when it runs is decided by
            // goOnline.
            goOnline {
                _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Submitting) }
            }.onSuccess {
                _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Idle, shiftConfirm = null) }
            }.onFailure { error ->
                _uiState.update { it.copy(screenState = ContentState.Offline, shiftActionPhase = ShiftActionPhase.Idle) }
                // No worker profile yet: recoverable via registration, not a permission sheet.
                if (openRegistrationIfNeeded(error)) return@onFailure
                if (error.asAppFailure() == AppFailure.LocationPermissionDenied) {
                    _uiState.update { it.copy(shiftConfirm = null) }
                    // A location denial reported by the shift service restarts the location gate
                    // with pendingGoOnline set again.
                    promptLocationAccess()
                } else {
                    _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                }
            }
        }
    }

    private fun leaveLine() {
        if (_uiState.value.shiftBusy) return
        viewModelScope.launch {
            // Success and failure both return the phase to Idle and close the dialog; only failure
            // emits an event. The shift status is not written here.
            _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Submitting) }
            goOffline()
                .onSuccess {
                    _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Idle, shiftConfirm = null) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Idle, shiftConfirm = null) }
                    _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                }
        }
    }

    internal fun onShiftStatus(status: WorkerShiftStatus) {
        // Online and Busy both count as on duty. The screen state follows every distinct status,
        // but watch and load changes happen only when on-duty flips. For example, Offline to Busy
        // turns Offline into Loading and may start the watch and a load, while Busy to Online only
        // updates shiftStatus.
        val online = status == WorkerShiftStatus.Online || status == WorkerShiftStatus.Busy
        val changed = lastOnline != online
        lastOnline = online
        _uiState.update { state ->
            state.copy(
                shiftStatus = status,
                screenState = when {
                    // Coming on duty replaces only an Offline screen with Loading. Content, Empty
                    // or an error stays until the next snapshot.
                    online -> if (state.screenState is ContentState.Offline) ContentState.Loading else state.screenState
                    else -> ContentState.Offline
                },
            )
        }
        if (!changed) return
        if (online) {
            // Without location permission, neither the watch nor a load starts, so the Loading set
            // above stays until something else changes the state.
            if (hasLocationPermission()) {
                // Shift just came ON — start watching the feed now that there is an effect to show.
                syncWatching()
                // A non-silent load shows Loading and reports a failure as an error screen.
                load(silent = false)
            }
        } else {
            // Went off duty: stop the watch so nothing keeps polling behind it.
            stopWatching()
        }
    }

    /** Watch the feed only while the worker is on duty AND the feed surface is visible. */
    private fun syncWatching() {
        if (surfaceVisible && _uiState.value.online) startWatching() else stopWatching()
    }

    private fun startWatching() {
        // A running watch is never duplicated. After stopWatching clears the job, the next call
        // launches a fresh one.
        if (watchJob != null) return
        watchJob = viewModelScope.launch {
            // A failed watch emission keeps the content on screen, or shows the error without it.
            observeAvailableOrders().collect(AvailableOrdersSnapshotCollector(this@AvailableOrdersViewModel))
        }
    }

    private fun stopWatching() {
        watchJob?.cancel()
        watchJob = null
        loadInFlight = false
    }

    /**
     * When a (re)load fails because the authenticated user has no worker profile yet, hand off to
     * registration instead of showing a generic offline error. Returns true when registration opened.
     */
    private suspend fun openRegistrationIfNeeded(error: Throwable): Boolean {
        // Only WorkerOnboardingRequired is handled. Every other failure returns false, and the
        // caller continues with its own error handling.
        if (error.asAppFailure() != AppFailure.WorkerOnboardingRequired) return false
        // The resume step comes from the startup resolver when it points to registration; any
        // other destination resumes at Profile.
        val resumeStep = when (val destination = resolveStartup()) {
            is StartupDestination.Registration -> destination.toRegistrationStep()
            else -> RegistrationStep.Profile
        }
        // Resets the screen, shift loading, action phase and confirmation, so the screen sits
        // Offline and idle behind the registration flow.
        _uiState.update {
            it.copy(
                screenState = ContentState.Offline,
                shiftLoading = false,
                shiftActionPhase = ShiftActionPhase.Idle,
                shiftConfirm = null,
            )
        }
        _events.emit(OrdersScreenEvent.RegistrationRequired(resumeStep))
        return true
    }

    internal fun applySnapshot(orders: List<OrderOffer>) {
        // Off duty: a snapshot landing after go-offline must not repopulate the queue.
        if (!_uiState.value.online) return
        // Record the offers in the worker inbox.
        if (orders.isNotEmpty()) {
            // The inbox writes run in one separate coroutine, in list order, and do not hold up
            // the state update below. An empty list records nothing.
            viewModelScope.launch { orders.forEach { recordInbox(WorkerInboxKind.NewOffer, it.id, it.pickup, it.destination, it.price, it.type, it.createdAtEpochMs) } }
        }
        // The whole list replaces the screen content: [] gives Empty, and three offers give
        // Content with those three. refreshing is also cleared here.
        _uiState.update { it.copy(refreshing = false, screenState = if (orders.isEmpty()) ContentState.Empty else ContentState.Content(orders)) }
    }

    private fun noticeInProgress() {
        viewModelScope.launch {
            _events.emit(OrdersScreenEvent.Notice(SnackbarType.Info, UiRes.string.feedback_request_in_progress))
        }
    }

}
