/*
 * Runs the driver's "my orders" screen. It keeps all screen data in one StateFlow and sends
 * one-shot navigation, notice and error events through a SharedFlow. The init block subscribes to
 * shift status and the location-sharing session and starts the first loads. Screen visibility
 * switches the live watches of current and upcoming orders on and off. Going online passes through
 * a chain of steps: the location-access check, then the notification permission, then goOnline.
 * The pendingGoOnline flag carries that chain across dialogs, system prompts and the screen being
 * hidden.
 */
package ru.meltara.feature.orders.myorders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.keepsScreenContent
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_request_in_progress
import com.aspan.ui.my_orders_reminder_10
import com.aspan.ui.my_orders_reminder_30
import com.aspan.ui.my_orders_scheduled_canceled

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

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.LocationAccessAdvance
import ru.meltara.domain.model.LocationAccessStep
import ru.meltara.domain.model.LocationShareState
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.ScheduleReminder
import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.push.NotificationPermissionStatus
import ru.meltara.domain.repository.toRegistrationStep
import ru.meltara.domain.usecase.CancelScheduledOrderUseCase
import ru.meltara.domain.usecase.GetCurrentOrdersUseCase
import ru.meltara.domain.usecase.GetDriverOrdersUseCase
import ru.meltara.domain.usecase.GetLocationAccessStateUseCase
import ru.meltara.domain.usecase.GetUpcomingOrdersUseCase
import ru.meltara.domain.usecase.GetWorkerShiftUseCase
import ru.meltara.domain.usecase.GoOfflineUseCase
import ru.meltara.domain.usecase.GoOnlineUseCase
import ru.meltara.domain.usecase.HasLocationPermissionUseCase
import ru.meltara.domain.usecase.ObserveCurrentOrdersUseCase
import ru.meltara.domain.usecase.ObserveUpcomingOrdersUseCase
import ru.meltara.domain.usecase.ObserveWorkerShiftUseCase
import ru.meltara.domain.usecase.ResolveStartupDestinationUseCase
import ru.meltara.domain.usecase.ShareLocationSession
import ru.meltara.feature.orders.LocationGateDialog
import ru.meltara.feature.orders.LocationSettingsTarget
import ru.meltara.feature.orders.OrdersScreenEvent
import ru.meltara.feature.orders.ShiftActionPhase
import ru.meltara.feature.orders.ShiftConfirm

/**
 * Every use case is called only from viewModelScope, so all coroutines end when the view model is
 * cleared.
 */
class MyOrdersViewModel(
    internal val getCurrentOrders: GetCurrentOrdersUseCase,
    private val observeCurrentOrders: ObserveCurrentOrdersUseCase,
    private val observeUpcomingOrders: ObserveUpcomingOrdersUseCase,
    private val getDriverOrders: GetDriverOrdersUseCase,
    internal val getUpcomingOrders: GetUpcomingOrdersUseCase,
    private val cancelScheduledOrder: CancelScheduledOrderUseCase,
    private val observeWorkerShift: ObserveWorkerShiftUseCase,
    private val getWorkerShift: GetWorkerShiftUseCase,
    private val hasLocationPermission: HasLocationPermissionUseCase,
    private val getLocationAccess: GetLocationAccessStateUseCase,
    private val goOnline: GoOnlineUseCase,
    private val goOffline: GoOfflineUseCase,
    private val shareLocationSession: ShareLocationSession,
    private val resolveStartup: ResolveStartupDestinationUseCase,
    private val notificationPermission: NotificationPermissionGateway,
) : ViewModel() {

    /**
     * This is the single mutable source of screen state. Each change goes through update with
     * copy, so concurrent changes to different fields do not overwrite each other. It is internal,
     * so other classes in the module can change it, and state is the read-only view.
     */
    internal val _uiState = MutableStateFlow(MyOrdersUiState())
    internal val state: StateFlow<MyOrdersUiState> = _uiState.asStateFlow()

    /**
     * With replay 0, an event emitted while no one collects is lost and is not delivered later.
     * The 8 extra slots with DROP_OLDEST mean emit never suspends: when the buffer is full, the
     * oldest event is discarded.
     */
    internal val _events = MutableSharedFlow<OrdersScreenEvent>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<OrdersScreenEvent> = _events.asSharedFlow()

    /**
     * This is true while a go-online request is waiting on location or notification steps.
     * advanceLocationAccess does nothing while it is false, and dismissing either dialog or
     * reaching enterLine clears it.
     */
    private var pendingGoOnline = false
    /**
     * It starts false, so the live order watches run only after the first onSurfaceVisible(true).
     */
    private var surfaceVisible = false
    /**
     * A non-null job means that watch is running. The start functions check this, so at most one
     * collector of each kind exists.
     */
    private var activeWatchJob: Job? = null
    private var upcomingWatchJob: Job? = null
    private var historyJob: Job? = null
    /**
     * This holds ids already returned by takePromoted. Nothing removes entries, so an order is
     * promoted at most once for the life of the view model.
     */
    private val autoOpenedIds = mutableSetOf<String>()
    /**
     * Keys have the form "orderId:reminder", so each reminder level of an order is announced once.
     */
    private val shownReminders = mutableSetOf<String>()
    /**
     * Neither this flag nor seenCurrentIds is reset when the watch stops. After hide and show,
     * orders that arrived while hidden count as new on the first emission.
     */
    private var currentWatchSeeded = false
    private val seenCurrentIds = mutableSetOf<String>()

    init {
        viewModelScope.launch {
            // distinctUntilChanged drops repeated equal statuses, so shiftStatus is written only
            // when the status actually changes.
            observeWorkerShift().map { it.status }.distinctUntilChanged()
                .collect { status ->
                    onShiftStatus(status)
                }
        }
        viewModelScope.launch {
            // The session state is collected for the whole life of the view model, whether or not
            // the screen is visible.
            shareLocationSession.state.collect(LocationShareCollector(this@MyOrdersViewModel, null))
        }
        // This is the only call that passes showLoading = true. Later refreshes use the default
        // false.
        refreshAssignedOrders(showLoading = true)
        refreshShift()
        loadHistory()
    }

    /**
     * Repeating the same value returns at once. Two visible(true) calls in a row therefore start
     * the watches and reload history only once.
     */
    fun onSurfaceVisible(visible: Boolean) {
        if (surfaceVisible == visible) return
        surfaceVisible = visible
        syncAssignedWatching()
        if (visible) {
            loadHistory()
            // When the screen becomes visible again, a go-online request left pending is checked
            // again. This covers a request left waiting while the user was in the settings screens
            // this view model asks to open.
            if (pendingGoOnline) advanceLocationAccess()
        }
    }

    /**
     * When visible, both watches start; when hidden, both are cancelled. Each start call is
     * idempotent because of the null checks on the jobs.
     */
    private fun syncAssignedWatching() {
        if (surfaceVisible) {
            startActiveWatch()
            startUpcomingWatch()
        } else {
            stopActiveWatch()
            stopUpcomingWatch()
        }
    }

    private fun startActiveWatch() {
        if (activeWatchJob != null) return
        activeWatchJob = viewModelScope.launch {
            observeCurrentOrders().collect(ActiveWatchCollector(this@MyOrdersViewModel))
        }
    }

    /**
     * The first call only records the ids it is given and returns null. For example, [A,B] marks A
     * and B as seen. A later [A,B,C], where C has scheduledAtEpochMs > 0, returns C and adds it to
     * autoOpenedIds. Another [A,B,C] returns null because C is now seen. Orders with
     * scheduledAtEpochMs of 0 are never returned. If one batch has several new scheduled orders,
     * only the first is returned; the rest are marked seen and will never be returned later.
     */
    internal fun takePromoted(orders: List<ActiveOrder>): ActiveOrder? {
        if (!currentWatchSeeded) {
            currentWatchSeeded = true
            seenCurrentIds += orders.map { it.id }
            return null
        }
        val promoted = orders.firstOrNull {
            it.scheduledAtEpochMs > 0L && it.id !in seenCurrentIds && it.id !in autoOpenedIds
        }
        seenCurrentIds += orders.map { it.id }
        return promoted?.takeIf { autoOpenedIds.add(it.id) }
    }

    /**
     * Setting the job back to null lets startActiveWatch launch a fresh collector next time.
     */
    private fun stopActiveWatch() {
        activeWatchJob?.cancel()
        activeWatchJob = null
    }

    private fun startUpcomingWatch() {
        if (upcomingWatchJob != null) return
        upcomingWatchJob = viewModelScope.launch {
            observeUpcomingOrders().collect(UpcomingWatchCollector(this@MyOrdersViewModel))
        }
    }

    private fun stopUpcomingWatch() {
        upcomingWatchJob?.cancel()
        upcomingWatchJob = null
    }

    /**
     * The loop emits a notice for each order whose reminder is In10Min or In30Min, once per key.
     * For example, order "7" that moves from In30Min to In10Min produces two notices under two
     * different keys. After the loop, keys whose id is no longer in the list are removed. An order
     * that leaves the list and comes back can then trigger its reminder again.
     */
    internal suspend fun emitScheduleReminders(orders: List<DriverOrder>) {
        for (order in orders) {
            val text = when (order.scheduleReminder) {
                ScheduleReminder.In10Min -> UiRes.string.my_orders_reminder_10
                ScheduleReminder.In30Min -> UiRes.string.my_orders_reminder_30
                ScheduleReminder.None, ScheduleReminder.Unspecified -> continue
            }
            val key = "${order.id}:${order.scheduleReminder}"
            // The key is stored before the emit. A notice dropped because no one is collecting is
            // therefore not retried.
            if (shownReminders.add(key)) {
                _events.emit(OrdersScreenEvent.Notice(SnackbarType.Info, text))
            }
        }
        val liveIds = orders.map { it.id }.toSet()
        shownReminders.removeAll { it.substringBefore(':') !in liveIds }
    }

    /**
     * Each call launches its own coroutine, and earlier runs are not cancelled, so several
     * refreshes can overlap.
     */
    fun refreshAssignedOrders(showLoading: Boolean = false) {
        viewModelScope.launch { RefreshAssignedOrders(this@MyOrdersViewModel, showLoading).run() }
    }

    /**
     * shiftLoading is true for the whole request. When the server reports Online or Busy, both
     * permissions are checked again, and a missing one takes the driver off the line and starts
     * the matching prompt.
     */
    fun refreshShift() {
        viewModelScope.launch {
            _uiState.update { it.copy(shiftLoading = true) }
            getWorkerShift()
                .onSuccess { shift ->
                    if (shift.status == WorkerShiftStatus.Online ||
                        shift.status == WorkerShiftStatus.Busy
                    ) {
                        // Location is checked first. The notification permission is checked only
                        // when location is still allowed, so at most one prompt starts per
                        // refresh.
                        if (!hasLocationPermission()) {
                            // Разрешение на геолокацию отозвали → линия не живёт.
                            goOffline()
                            promptLocationAccess()
                        } else if (notificationPermission.currentStatus() !=
                            NotificationPermissionStatus.Granted
                        ) {
                            // Разрешение на уведомления отозвали → линия не живёт.
                            goOffline()
                            promptNotificationAccess()
                        }
                    }
                    // The flag is cleared only after the permission checks, so it stays true while
                    // goOffline runs.
                    _uiState.update { it.copy(shiftLoading = false) }
                }
                .onFailure { error ->
                    if (openRegistrationIfNeeded(error)) return@onFailure
                    _uiState.update { it.copy(shiftLoading = false) }
                    _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                }
        }
    }

    fun onShiftChipClick() {
        // While a shift request is loading or running, a click shows the "in progress" notice
        // instead of opening a confirmation. Otherwise, an online driver gets GoOffline and an
        // offline driver gets GoOnline.
        val s = _uiState.value
        if (s.shiftLoading || s.shiftBusy) {
            noticeInProgress()
            return
        }
        _uiState.update {
            it.copy(
                shiftConfirm = if (s.online) {
                    ShiftConfirm.GoOffline
                } else {
                    ShiftConfirm.GoOnline
                },
            )
        }
    }

    fun onDismissShiftConfirm() {
        // Dismissal is ignored while a shift change runs. enterLine keeps shiftConfirm set during
        // that time.
        if (_uiState.value.shiftBusy) return
        _uiState.update { it.copy(shiftConfirm = null) }
    }

    fun onConfirmShift() {
        if (_uiState.value.shiftBusy) return
        // A confirm with no open confirmation (null) does nothing.
        when (_uiState.value.shiftConfirm) {
            ShiftConfirm.GoOnline -> requestGoOnlineFromConfirm()
            ShiftConfirm.GoOffline -> leaveLine()
            null -> Unit
        }
    }

    /**
     * When permission is granted, the location state is not read again and the flow goes straight
     * to the notification step. When it is refused, advanceLocationAccess picks the next dialog,
     * or does nothing if no request is pending.
     */
    fun onLocationPermissionResult(granted: Boolean) {
        if (granted) {
            _uiState.update { it.copy(locationDialog = null) }
            ensureNotificationsThenEnterLine()
        } else {
            advanceLocationAccess()
        }
    }

    /**
     * Dismissing ends the pending request, so a later visibility change will not resume it.
     */
    fun onDismissLocationPermission() {
        pendingGoOnline = false
        _uiState.update { it.copy(locationDialog = null) }
    }

    fun onOpenLocationSettings() {
        // Only EnableServices leads to the system location services screen. Every other dialog,
        // and no dialog at all, leads to the app permission screen.
        val target = when (_uiState.value.locationDialog) {
            LocationGateDialog.EnableServices -> LocationSettingsTarget.LocationServices
            LocationGateDialog.AppPermissionDenied,
            LocationGateDialog.Restricted,
            null -> LocationSettingsTarget.AppPermission
        }
        _uiState.update { it.copy(locationDialog = null) }
        viewModelScope.launch { _events.emit(OrdersScreenEvent.OpenLocationSettings(target)) }
    }

    fun onDismissNotificationsSettings() {
        pendingGoOnline = false
        _uiState.update { it.copy(notificationsSettingsDialog = false) }
    }

    /**
     * pendingGoOnline stays true here. When the screen becomes visible again, onSurfaceVisible
     * runs the location and notification steps again.
     */
    fun onOpenNotificationsSettings() {
        _uiState.update { it.copy(notificationsSettingsDialog = false) }
        notificationPermission.openSystemSettings()
    }

    fun onHistoryFilter(filter: DriverOrderHistoryFilter) {
        // Selecting the filter that is already active does not start a reload.
        if (_uiState.value.historyFilter == filter) return
        _uiState.update { it.copy(historyFilter = filter) }
        loadHistory()
    }

    fun onHistoryRetry() {
        loadHistory()
    }

    fun onOpenOrder(orderId: String) {
        viewModelScope.launch { _events.emit(OrdersScreenEvent.OpenActive(orderId)) }
    }

    fun onOpenUpcoming(order: DriverOrder) {
        // The order is put in the store before the event, and the event carries only the id.
        PendingUpcomingOrderStore.put(order)
        viewModelScope.launch { _events.emit(OrdersScreenEvent.OpenUpcomingDetails(order.id)) }
    }

    fun onHistoryOrder(order: DriverOrder) {
        PendingHistoryOrderStore.put(order)
        viewModelScope.launch { _events.emit(OrdersScreenEvent.OpenHistoryDetails(order.id)) }
    }

    fun onCancelScheduled(orderId: String) {
        // Only one cancellation can run at a time. A second tap on any order shows the "in
        // progress" notice.
        if (_uiState.value.cancelingOrderId != null) {
            noticeInProgress()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(cancelingOrderId = orderId) }
            try {
                // The second argument is built from the order id, so repeated cancels of the same
                // order pass the same value.
                cancelScheduledOrder(
                    orderId,
                    "cancel-scheduled-$orderId",
                )
                    .onSuccess {
                        // The order is removed locally only when the assigned state is Content.
                        // For example, if upcoming is [X,Y] and X is cancelled, upcoming becomes
                        // [Y]. Any other state is left as it is.
                        _uiState.update { s ->
                            val cur = s.assignedState
                            val updated = (cur as? ContentState.Content)?.data?.let { d ->
                                d.copy(upcoming = d.upcoming.filterNot { it.id == orderId })
                            }
                            s.copy(
                                assignedState = updated?.let { ContentState.Content(it) } ?: cur,
                            )
                        }
                        _events.emit(
                            OrdersScreenEvent.Notice(
                                SnackbarType.Success,
                                UiRes.string.my_orders_scheduled_canceled,
                            ),
                        )
                        loadHistory()
                    }
                    .onFailure { error ->
                        _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                    }
            } finally {
                // The flag is cleared in finally, so it is reset even when the coroutine is
                // cancelled or the call throws.
                _uiState.update { it.copy(cancelingOrderId = null) }
            }
        }
    }

    fun onUnavailable(reason: ButtonUnavailable) {
        // Подсказка «запрос выполняется», если кнопка ждёт загрузки
        // или идёт смена статуса либо отмена брони.
        val busy = _uiState.value.shiftBusy || _uiState.value.cancelingOrderId != null
        // The notice appears when the button waits for loading or when a shift change or
        // cancellation is running. Other reasons stay silent.
        if (reason == ButtonUnavailable.Loading || busy) noticeInProgress()
    }

    // region State machine

    private fun requestGoOnlineFromConfirm() {
        requestGoOnline()
    }

    private fun requestGoOnline() {
        // requestGoOnline and promptLocationAccess both set the flag first, because
        // advanceLocationAccess returns at once without it.
        pendingGoOnline = true
        advanceLocationAccess()
    }

    private fun promptLocationAccess() {
        pendingGoOnline = true
        advanceLocationAccess()
    }

    private fun advanceLocationAccess() {
        if (!pendingGoOnline) return
        // The next step is computed from the current location access state. Each step that opens a
        // dialog or the system prompt also clears shiftConfirm, so the confirmation and the
        // location dialog are never open together.
        when (
            LocationAccessAdvance.next(
                getLocationAccess(),
                true,
            )
        ) {
            LocationAccessStep.EnterLine -> {
                _uiState.update { it.copy(locationDialog = null) }
                ensureNotificationsThenEnterLine()
            }
            LocationAccessStep.RequestSystemPermission -> {
                _uiState.update { it.copy(locationDialog = null, shiftConfirm = null) }
                // The system prompt is requested through an event. onLocationPermissionResult is
                // the entry point that receives the answer.
                viewModelScope.launch { _events.emit(OrdersScreenEvent.RequestLocationPermission) }
            }
            LocationAccessStep.ShowEnableServicesDialog -> {
                _uiState.update {
                    it.copy(
                        locationDialog = LocationGateDialog.EnableServices,
                        shiftConfirm = null,
                    )
                }
            }
            LocationAccessStep.ShowPermissionDeniedDialog -> {
                _uiState.update {
                    it.copy(
                        locationDialog = LocationGateDialog.AppPermissionDenied,
                        shiftConfirm = null,
                    )
                }
            }
            LocationAccessStep.ShowRestrictedDialog -> {
                _uiState.update {
                    it.copy(
                        locationDialog = LocationGateDialog.Restricted,
                        shiftConfirm = null,
                    )
                }
            }
            // Idle changes nothing and leaves pendingGoOnline as it is.
            LocationAccessStep.Idle -> Unit
        }
    }

    private fun promptNotificationAccess() {
        pendingGoOnline = true
        ensureNotificationsThenEnterLine()
    }

    /**
     * Гейт уведомлений перед выходом в линию: если уведомления не разрешены,
     * линию не включаем — запрашиваем разрешение или показываем диалог настроек.
     */
    private fun ensureNotificationsThenEnterLine() {
        viewModelScope.launch {
            // Only Granted clears pendingGoOnline and enters the line. NotDetermined clears the
            // other dialogs, then suspends on the system request. If the answer is not Granted, it
            // opens the settings dialog. Denied opens the settings dialog directly. In both of
            // those cases pendingGoOnline stays true.
            when (notificationPermission.currentStatus()) {
                NotificationPermissionStatus.Granted -> {
                    pendingGoOnline = false
                    _uiState.update { it.copy(notificationsSettingsDialog = false) }
                    enterLine()
                }
                NotificationPermissionStatus.NotDetermined -> {
                    _uiState.update {
                        it.copy(shiftConfirm = null, locationDialog = null, notificationsSettingsDialog = false)
                    }
                    if (notificationPermission.requestPermission() ==
                        NotificationPermissionStatus.Granted
                    ) {
                        pendingGoOnline = false
                        enterLine()
                    } else {
                        _uiState.update { it.copy(notificationsSettingsDialog = true) }
                    }
                }
                NotificationPermissionStatus.Denied -> {
                    _uiState.update {
                        it.copy(shiftConfirm = null, locationDialog = null, notificationsSettingsDialog = true)
                    }
                }
            }
        }
    }

    private fun enterLine() {
        // Смена статуса уже идёт — повторно не запускаем.
        if (_uiState.value.shiftBusy) return
        // The guard is read before the launch, while the phase is set inside the coroutine.
        // Locating lasts until goOnline calls the lambda, which switches the phase to Submitting.
        // shiftConfirm is set to GoOnline so the confirmation stays shown while this runs.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    shiftActionPhase = ShiftActionPhase.Locating,
                    shiftConfirm = ShiftConfirm.GoOnline,
                )
            }
            goOnline { _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Submitting) } }
                .onSuccess {
                    _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Idle, shiftConfirm = null) }
                }
                .onFailure { error ->
                    _uiState.update { it.copy(shiftActionPhase = ShiftActionPhase.Idle) }
                    // The phase returns to Idle before the registration check, so every failure
                    // path leaves the action finished.
                    if (openRegistrationIfNeeded(error)) return@onFailure
                    // A denied location permission at this point restarts the location steps
                    // instead of showing an error. For other errors, shiftConfirm stays GoOnline,
                    // so the confirmation remains for a retry.
                    if (error.asAppFailure() == AppFailure.LocationPermissionDenied) {
                        _uiState.update { it.copy(shiftConfirm = null) }
                        promptLocationAccess()
                    } else {
                        _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                    }
                }
        }
    }

    /**
     * Unlike enterLine, this clears shiftConfirm on both success and failure, so a failed
     * go-offline closes the confirmation.
     */
    private fun leaveLine() {
        if (_uiState.value.shiftBusy) return
        viewModelScope.launch {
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

    // endregion

    internal fun onShiftStatus(status: WorkerShiftStatus) {
        // This writes only shiftStatus. The init collector calls it for each distinct status.
        _uiState.update { it.copy(shiftStatus = status) }
    }

    /**
     * Если ошибка — `WorkerOnboardingRequired`, отправляет водителя в регистрацию
     * на шаг из стартового маршрута. Возвращает `true`, если ошибка была про
     * регистрацию — вызывающему тогда ничего больше делать не нужно.
     */
    private suspend fun openRegistrationIfNeeded(error: Throwable): Boolean {
        // Any other failure returns false and changes nothing. If the startup destination is not
        // Registration, the driver is sent to the Profile step.
        if (error.asAppFailure() != AppFailure.WorkerOnboardingRequired) return false
        val startup = resolveStartup()
        val step = (startup as? StartupDestination.Registration)?.toRegistrationStep()
            ?: RegistrationStep.Profile
        // It clears loading, phase and confirmation, so both refreshShift and enterLine leave the
        // screen idle after redirecting.
        _uiState.update {
            it.copy(
                shiftLoading = false,
                shiftActionPhase = ShiftActionPhase.Idle,
                shiftConfirm = null,
            )
        }
        _events.emit(OrdersScreenEvent.RegistrationRequired(step))
        return true
    }

    private fun loadHistory() {
        // A newer load replaces the running one, so an older filter's answer never lands last.
        historyJob?.cancel()
        // The job is stored so that the next call to loadHistory can cancel it.
        historyJob = viewModelScope.launch {
            // Loading is shown only when nothing would stay on screen, so a refresh keeps the
            // current list visible.
            if (!hasHistoryContent()) _uiState.update { it.copy(historyState = ContentState.Loading) }
            getDriverOrders(_uiState.value.historyFilter)
                .onSuccess { orders ->
                    _uiState.update {
                        // An empty result becomes Empty instead of Content with an empty list.
                        it.copy(
                            historyState = if (orders.isEmpty()) ContentState.Empty else ContentState.Content(orders),
                        )
                    }
                }
                .onFailure { error ->
                    if (hasHistoryContent()) {
                        // If content is already on screen, it stays and the error is shown as an
                        // event. With no content, the history section turns Offline.
                        _events.emit(OrdersScreenEvent.Failed(error.asAppFailure()))
                    } else {
                        _uiState.update { it.copy(historyState = ContentState.Offline) }
                    }
                }
        }
    }

    /**
     * Есть ли в истории контент, который при ошибке остаётся на экране.
     */
    private fun hasHistoryContent(): Boolean =
        keepsScreenContent(_uiState.value.historyState)

    /**
     * Обновляет только переданные части назначенных заказов;
     * `null` — оставить часть как есть.
     */
    internal fun updateAssignedPartial(
        currentOrders: List<ActiveOrder>? = null,
        upcoming: List<DriverOrder>? = null,
    ) {
        // This always produces Content. For example, with assignedState Loading, calling with
        // upcoming = [X] gives Content(currentOrders = [], upcoming = [X]). Passing an empty list
        // clears that part, while null keeps it.
        _uiState.update { s ->
            val existing = s.assignedState
            val base = (existing as? ContentState.Content)?.data
                ?: MyOrdersAssignedContent(currentOrders = emptyList(), upcoming = emptyList())
            s.copy(
                assignedState = ContentState.Content(
                    base.copy(
                        currentOrders = currentOrders ?: base.currentOrders,
                        upcoming = upcoming ?: base.upcoming,
                    ),
                ),
            )
        }
    }

    private fun noticeInProgress() {
        // The emit is launched because it is a suspend call. This lets non-suspending handlers
        // show the notice.
        viewModelScope.launch {
            _events.emit(
                OrdersScreenEvent.Notice(
                    SnackbarType.Info,
                    UiRes.string.feedback_request_in_progress,
                ),
            )
        }
    }
}
