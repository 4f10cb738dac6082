/*
 * Drives the details screen of one order, identified by orderId. load fetches the offer into a
 * StateFlow of OrderDetailsUiState and then requests a route preview, while a collector started in
 * init watches the available-orders stream; onAccept sends the accept request and reports outcomes
 * as one-off events on a buffered SharedFlow. When the order leaves the stream, a load returns
 * NotFound, or an accept comes back Taken or Unavailable, onOfferGone checks current and upcoming
 * orders, then history, and sets openAssigned, openHistory or unavailable. The private flags
 * offerLoaded, sawInWatch and mineHandled are shared by these paths and decide which of them may
 * still act.
 */
package ru.meltara.feature.orders.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_request_in_progress
import com.aspan.ui.orders_accept_active_order
import com.aspan.ui.orders_accept_taken
import com.aspan.ui.orders_accept_unavailable
import com.aspan.ui.orders_load_error

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.routing.preview
import ru.meltara.domain.usecase.AcceptOrderUseCase
import ru.meltara.domain.usecase.BuildRouteUseCase
import ru.meltara.domain.usecase.GetCurrentOrdersUseCase
import ru.meltara.domain.usecase.GetDriverOrdersUseCase
import ru.meltara.domain.usecase.GetHistoryOrderUseCase
import ru.meltara.domain.usecase.GetOrderUseCase
import ru.meltara.domain.usecase.GetUpcomingOrdersUseCase
import ru.meltara.domain.usecase.ObserveAvailableOrdersUseCase

/**
 * Экран заявки: на открытии — `getOrder(orderId)`; постоянно слушает
 * `availableOrders` и при исчезновении заявки выясняет, назначена ли она
 * водителю, лежит ли в истории или стала недоступной.
 */
class OrderDetailsViewModel(
    private val orderId: String,
    private val getOrder: GetOrderUseCase,
    private val acceptOrder: AcceptOrderUseCase,
    private val buildRoute: BuildRouteUseCase,
    private val observeAvailableOrders: ObserveAvailableOrdersUseCase,
    private val getCurrentOrders: GetCurrentOrdersUseCase,
    private val getUpcomingOrders: GetUpcomingOrdersUseCase,
    private val getHistoryOrder: GetHistoryOrderUseCase,
    private val getDriverOrders: GetDriverOrdersUseCase,
) : ViewModel() {

    /**
     * Every change goes through update with copy, so fields a step does not name keep their
     * values.
     */
    private val _uiState = MutableStateFlow(OrderDetailsUiState())
    val state: StateFlow<OrderDetailsUiState> = _uiState.asStateFlow()

    /**
     * Replay is zero, so an event emitted while nothing collects is lost; with a collector, up to
     * 8 events wait in the buffer, and a ninth drops the oldest instead of suspending the emitter.
     */
    private val _events = MutableSharedFlow<OrderDetailsEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<OrderDetailsEvent> = _events.asSharedFlow()

    /**
     * Kept so load can skip a call while one is running and loadRoutePreview can cancel a stale
     * request.
     */
    private var loadJob: Job? = null
    private var routeJob: Job? = null
    /**
     * offerLoaded becomes true on the first successful getOrder and is never reset. sawInWatch
     * becomes true once the order appears in the available stream. mineHandled becomes true once
     * the order is accepted here or found among the driver's own orders, after which load,
     * onAccept and onOfferGone return at once.
     */
    private var offerLoaded = false
    private var sawInWatch = false
    private var mineHandled = false

    init {
        load()
        // Исчезновение заявки из потока доступных после того, как она там
        // была, — повод перепроверить её статус.
        viewModelScope.launch {
            // Only successful emissions are read; a failed one leaves every flag as it was. For
            // example, with emissions [] then [orderId] then [], the first is ignored because
            // sawInWatch is still false, the second sets it, and the third calls onOfferGone if
            // the offer has loaded.
            observeAvailableOrders().collect { result ->
                result.onSuccess { offers ->
                    val present = offers.any { it.id == orderId }
                    if (present) {
                        sawInWatch = true
                    } else if (sawInWatch && offerLoaded && !mineHandled) {
                        onOfferGone()
                    }
                }
            }
        }
    }

    fun load() {
        // A call while a load is running returns here, as does any call once the order is
        // unavailable or handled as the driver's own.
        if (_uiState.value.unavailable || mineHandled || loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            // Loading replaces the screen only when no offer is shown, so a reload over existing
            // content keeps it visible until the result arrives.
            if ((_uiState.value.screenState as? ContentState.Content)?.data == null) {
                _uiState.update { it.copy(screenState = ContentState.Loading) }
            }
            getOrder(orderId)
                .onSuccess { offer ->
                    offerLoaded = true
                    // Clearing the route drops any preview of the previous offer; loadRoutePreview
                    // fills it again.
                    _uiState.update {
                        it.copy(
                            screenState = ContentState.Content(offer),
                            unavailable = false,
                            routeGeoJson = null,
                            routeIsApproximate = false,
                        )
                    }
                    loadRoutePreview(offer)
                }
                .onFailure { cause ->
                    val failure = cause.asAppFailure()
                    when (failure) {
                        // NotFound is not shown as an error; it goes through the same status check
                        // as an order that left the stream. Any other failure replaces the screen,
                        // loaded content included, with an error carrying the failure code.
                        AppFailure.NotFound -> onOfferGone()
                        else -> _uiState.update {
                            it.copy(
                                screenState = ContentState.Error(
                                    failure.code,
                                    UiRes.string.orders_load_error,
                                ),
                            )
                        }
                    }
                }
        }
    }

    fun onAccept() {
        // accepting is set inside the coroutine and cleared in finally, so it is reset after
        // success, failure or cancellation.
        if (_uiState.value.unavailable || mineHandled || _uiState.value.accepting) return
        viewModelScope.launch {
            _uiState.update { it.copy(accepting = true) }
            try {
                // The second argument is built from the order id alone, so every attempt on order
                // 42 passes accept-42.
                acceptOrder(orderId, "accept-$orderId")
                    .onSuccess { result ->
                        when (result) {
                            is AcceptOrderResult.Accepted -> {
                                // Принятие подтверждено — переходим к заявке.
                                mineHandled = true
                                _events.emit(
                                    OrderDetailsEvent.Accepted(
                                        orderId,
                                        result.assignment,
                                        result.order,
                                    ),
                                )
                            }
                            // Уточняем: заявка наша или занята другим / недоступна.
                            AcceptOrderResult.Taken -> {
                                onOfferGone()
                                // The warning appears only when the check ended in unavailable. If
                                // the order proved to be the driver's, openAssigned or openHistory
                                // is set instead; if the check failed, its Failed event is shown
                                // and no warning.
                                if (_uiState.value.unavailable) {
                                    _events.emit(
                                        OrderDetailsEvent.Notice(
                                            SnackbarType.Warning,
                                            UiRes.string.orders_accept_taken,
                                        ),
                                    )
                                }
                            }

                            AcceptOrderResult.Unavailable -> {
                                onOfferGone()
                                if (_uiState.value.unavailable) {
                                    _events.emit(
                                        OrderDetailsEvent.Notice(
                                            SnackbarType.Warning,
                                            UiRes.string.orders_accept_unavailable,
                                        ),
                                    )
                                }
                            }

                            // Уже есть активная заявка — показываем отдельное сообщение.
                            AcceptOrderResult.ActiveOrderExists -> _events.emit(
                                OrderDetailsEvent.Notice(SnackbarType.Warning, UiRes.string.orders_accept_active_order),
                            )
                        }
                    }
                    .onFailure { cause -> _events.emit(OrderDetailsEvent.Failed(cause.asAppFailure())) }
            } finally {
                _uiState.update { it.copy(accepting = false) }
            }
        }
    }

    /** Нажатие на недоступную кнопку во время запроса — информационное уведомление. */
    fun onUnavailable(reason: ButtonUnavailable) {
        // The notice is sent when the reason is Loading or an accept is running. Reason Loading
        // with accepting false still emits, while any other reason with accepting false returns.
        if (reason != ButtonUnavailable.Loading && !_uiState.value.accepting) return
        viewModelScope.launch {
            _events.emit(
                OrderDetailsEvent.Notice(SnackbarType.Info, UiRes.string.feedback_request_in_progress),
            )
        }
    }

    /**
     * Заявка пропала из потока или недоступна. Сначала проверяем
     * current/upcoming, затем историю; только если её нигде нет — помечаем
     * заявку недоступной.
     */
    private suspend fun onOfferGone() {
        // The watcher, load and onAccept can all reach here, so these guards turn a later call
        // into a no-op once an outcome is set.
        if (mineHandled || _uiState.value.unavailable) return
        // A check that could not run concludes nothing: its failure is shown and the order is left
        // as it is, to be checked again on the next change or retry.
        val assignment = findMyAssignment().getOrElse { return onCheckFailed(it) }
        // current is searched before upcoming, so an order present in both lists becomes Current.
        if (assignment != null) {
            mineHandled = true
            _uiState.update { it.copy(openAssigned = assignment, accepting = false) }
            return
        }
        if (findInHistory().getOrElse { return onCheckFailed(it) }) {
            mineHandled = true
            _uiState.update { it.copy(openHistory = true, accepting = false) }
            return
        }
        markUnavailable()
    }

    /**
     * Returns success(null) only when both lists loaded and neither holds orderId.
     */
    private suspend fun findMyAssignment(): Result<OrderAssignment?> {
        // A failed fetch is returned as the failure, not read as an empty list.
        val current = getCurrentOrders().getOrElse { return Result.failure(it) }
        if (current.any { it.id == orderId }) return Result.success(OrderAssignment.Current)
        val upcoming = getUpcomingOrders().getOrElse { return Result.failure(it) }
        if (upcoming.any { it.id == orderId }) return Result.success(OrderAssignment.Upcoming)
        return Result.success(null)
    }

    /**
     * Ищет заявку в истории; если её там нет, запрашивает отменённые и
     * завершённые заказы и проверяет снова.
     */
    private suspend fun findInHistory(): Result<Boolean> {
        if (getHistoryOrder(orderId) != null) return Result.success(true)
        // The lists these two calls return are discarded; only their effect before the repeated
        // lookup matters. A failed one leaves the lookup unable to tell, so its failure is returned.
        getDriverOrders(DriverOrderHistoryFilter.Canceled).onFailure { return Result.failure(it) }
        getDriverOrders(DriverOrderHistoryFilter.Completed).onFailure { return Result.failure(it) }
        return Result.success(getHistoryOrder(orderId) != null)
    }

    private suspend fun onCheckFailed(cause: Throwable) {
        val failure = cause.asAppFailure()
        // Over loaded content the failure is a notice; a first load shows it in place of content.
        if (offerLoaded) {
            _events.emit(OrderDetailsEvent.Failed(failure))
        } else {
            _uiState.update { it.copy(screenState = ContentState.Error(failure.code, UiRes.string.orders_load_error)) }
        }
    }

    private fun markUnavailable() {
        // Checked again because onOfferGone suspends during its lookups, and an accept may set
        // mineHandled in that time.
        if (_uiState.value.unavailable || mineHandled) return
        // screenState is left as it was: loaded content stays shown under the unavailable flag,
        // while after a first-load NotFound it remains Loading.
        _uiState.update {
            it.copy(
                unavailable = true,
                accepting = false,
            )
        }
    }

    private fun loadRoutePreview(offer: OrderOffer) {
        // Without both points no preview is requested, and the route fields keep the null that
        // load set.
        val pickup = offer.pickupPoint ?: return
        val dropoff = offer.dropoffPoint ?: return
        // Cancelling the previous job keeps a slower preview from an earlier load from overwriting
        // the current one.
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            // A failed preview is ignored, so the route stays empty.
            buildRoute.preview(pickup, dropoff)
                .onSuccess { preview ->
                    _uiState.update { it.copy(routeGeoJson = preview.geoJson, routeIsApproximate = preview.isApproximate) }
                }
        }
    }
}
