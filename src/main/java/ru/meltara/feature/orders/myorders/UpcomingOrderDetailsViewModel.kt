/*
 * Drives the detail screen for one upcoming order, picked by orderId. On creation it shows an
 * order handed over by PendingUpcomingOrderStore when one is returned; otherwise it fetches the
 * upcoming list and looks for the matching id. Showing an order clears the old route and starts a
 * map route preview from the pickup to the dropoff point. Screen content, route data and the
 * canceling flag live in one StateFlow. One-off outcomes (cancel success, failures, in-progress
 * notices) go out through a buffered SharedFlow.
 */
package ru.meltara.feature.orders.myorders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.feedback_request_in_progress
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

import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.routing.preview
import ru.meltara.domain.usecase.BuildRouteUseCase
import ru.meltara.domain.usecase.CancelScheduledOrderUseCase
import ru.meltara.domain.usecase.GetUpcomingOrdersUseCase

/**
 * Экран детали предстоящего (scheduled) заказа. [orderId] навигационный аргумент.
 * Маршрут строится через [BuildRouteUseCase]. При создании показывается seed из
 * [PendingUpcomingOrderStore], иначе [load] грузит список и ищет карточку по id.
 * [onCancel] -> [CancelScheduledOrderUseCase], по успеху событие [UpcomingOrderDetailsEvent.Canceled].
 */
class UpcomingOrderDetailsViewModel(
    private val orderId: String,
    private val getUpcomingOrders: GetUpcomingOrdersUseCase,
    private val cancelScheduledOrder: CancelScheduledOrderUseCase,
    private val buildRoute: BuildRouteUseCase,
) : ViewModel() {

    private val _uiState = MutableStateFlow(UpcomingOrderDetailsUiState())
    val state: StateFlow<UpcomingOrderDetailsUiState> = _uiState.asStateFlow()

    /**
     * Holds up to 8 undelivered events. When the buffer is full the oldest event is dropped, so
     * emit never suspends the caller.
     */
    private val _events = MutableSharedFlow<UpcomingOrderDetailsEvent>(
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val events: SharedFlow<UpcomingOrderDetailsEvent> = _events.asSharedFlow()

    private var loadJob: Job? = null
    private var routeJob: Job? = null

    init {
        // The let branch returns Unit, which is non-null, so load() runs only when consume returns
        // null for this id.
        PendingUpcomingOrderStore.consume(orderId)?.let(::showOrder) ?: load()
    }

    /** Повторная загрузка списка предстоящих и поиск нужной карточки по id. Single-flight. */
    fun load() {
        // Single-flight: while a load is still running, further calls return without starting a
        // second request.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            // Loading replaces the screen only when no order is shown yet, so a reload keeps the
            // current card visible.
            if ((_uiState.value.screenState as? ContentState.Content)?.data == null) {
                _uiState.update { it.copy(screenState = ContentState.Loading) }
            }
            // A successful list without this id is shown as a NotFound error rather than as an
            // empty screen.
            getUpcomingOrders()
                .onSuccess { orders -> orders.firstOrNull { it.id == orderId }?.let(::showOrder) ?: showMissing() }
                .onFailure { failure ->
                    if ((_uiState.value.screenState as? ContentState.Content)?.data != null) {
                        // A failure while an order is already on screen becomes a one-off event,
                        // so the shown card is kept instead of being replaced by an error.
                        _events.emit(UpcomingOrderDetailsEvent.Failed(failure.asAppFailure()))
                    } else {
                        _uiState.update {
                            it.copy(
                                screenState = ContentState.Error(
                                    code = failure.asAppFailure().code,
                                    message = UiRes.string.orders_load_error,
                                ),
                            )
                        }
                    }
                }
        }
    }

    /** Отмена предстоящего заказа. */
    fun onCancel() {
        // The canceling flag blocks a second cancel request; a repeated tap gets an "in progress"
        // notice instead.
        if (_uiState.value.canceling) {
            noticeInProgress()
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(canceling = true) }
            try {
                // The second argument comes only from orderId. For example, order "42" gives
                // "cancel-scheduled-42" on every attempt for that order.
                cancelScheduledOrder(orderId, "cancel-scheduled-$orderId")
                    .onSuccess { _events.emit(UpcomingOrderDetailsEvent.Canceled) }
                    .onFailure { _events.emit(UpcomingOrderDetailsEvent.Failed(it.asAppFailure())) }
            } finally {
                // Runs in finally, so the flag is cleared even when the call throws or the
                // coroutine is cancelled.
                _uiState.update { it.copy(canceling = false) }
            }
        }
    }

    /** Сообщает «запрос выполняется», если страница грузится либо идёт отмена. */
    fun onUnavailable(reason: ButtonUnavailable) {
        // Any other reason while nothing is being canceled is ignored.
        if (reason == ButtonUnavailable.Loading || _uiState.value.canceling) noticeInProgress()
    }

    private fun showOrder(order: DriverOrder) {
        // Clearing the route fields keeps the previous route off the map until the new preview
        // arrives.
        _uiState.update { it.copy(screenState = ContentState.Content(order), routeGeoJson = null, routeIsApproximate = false) }
        loadRoutePreview(order)
    }

    private fun showMissing() {
        _uiState.update {
            it.copy(
                screenState = ContentState.Error(
                    code = AppFailure.NotFound.code,
                    message = UiRes.string.orders_load_error,
                ),
            )
        }
    }

    /** Маршрут origin-destination для карты, best-effort: ошибка игнорируется. */
    private fun loadRoutePreview(order: DriverOrder) {
        // Without both points no preview is requested, and any running route job is left as it is.
        val origin = order.pickupPoint ?: return
        val destination = order.dropoffPoint ?: return
        // Cancels the previous request so a late result cannot overwrite the route of the order
        // now shown.
        routeJob?.cancel()
        routeJob = viewModelScope.launch {
            // Only success updates the state; on failure the route stays null.
            buildRoute.preview(origin, destination)
                .onSuccess { preview ->
                    _uiState.update { it.copy(routeGeoJson = preview.geoJson, routeIsApproximate = preview.isApproximate) }
                }
        }
    }

    private fun noticeInProgress() {
        // emit is a suspend call, so a coroutine is launched here to let callers that don't
        // suspend send the notice.
        viewModelScope.launch {
            _events.emit(UpcomingOrderDetailsEvent.Notice(SnackbarType.Info, UiRes.string.feedback_request_in_progress))
        }
    }
}
