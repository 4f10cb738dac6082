/*
 * Shows the driver's assigned orders and their order history as one lazy list under a collapsing
 * title. Assigned orders come first: current orders, then booked ones, each booked one with a
 * cancel button. The history follows under a filter control. All content comes from
 * `viewModel.state`, and every click, retry and dialog callback goes back to the same view model.
 * A DisposableEffect reports to the view model whether the list is on screen, which is driven by
 * tab selection, stack depth and the lifecycle's start and stop. One-off events from the view
 * model can raise `permissionRequestId`, and that change starts a new location permission request.
 */
package ru.meltara.feature.orders.myorders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.aspan.ui.UiRes
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.card.BaseCard
import com.aspan.ui.components.empty.EmptyState
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.OrderListSkeleton
import com.aspan.ui.components.tabs.SegmentedControl
import com.aspan.ui.components.text.Text
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.layout.PullRefresh
import com.aspan.ui.my_orders
import com.aspan.ui.my_orders_cancel_scheduled
import com.aspan.ui.my_orders_current
import com.aspan.ui.my_orders_empty
import com.aspan.ui.my_orders_history
import com.aspan.ui.my_orders_history_canceled
import com.aspan.ui.my_orders_history_completed
import com.aspan.ui.my_orders_history_empty
import com.aspan.ui.my_orders_upcoming
import com.aspan.ui.order.OrderPriceText
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.order.formatJobDateTime
import com.aspan.ui.order.formatJobDispatchAt
import com.aspan.ui.orders_load_error
import com.aspan.ui.refresh
import com.aspan.ui.theme.AspanTheme
import com.aspan.ui.yol_status_canceled
import com.aspan.ui.yol_status_completed
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.feature.orders.LocationPermissionDialog
import ru.meltara.feature.orders.LocationPermissionEffect
import ru.meltara.feature.orders.NotificationPermissionDialog
import ru.meltara.feature.orders.OnlineShiftTrailing
import ru.meltara.feature.orders.OrdersScreenEventHandler
import ru.meltara.feature.orders.ShiftConfirmDialog
import ru.meltara.feature.orders.active.statusTitle
import ru.meltara.feature.orders.rememberOpenLocationSettings
import ru.meltara.feature.orders.toUi

/**
 * The My orders tab: current and booked orders (open, cancel a booking), then the history with
 * its Completed / Canceled filter, under the same shift chip and gates as the available feed.
 * The lists are watched only while this tab shows its list ([isTabSelected], nothing stacked on it).
 */
@Composable
fun MyOrdersScreen(
    inputModel: MyOrdersInputModel,
    isTabSelected: Boolean,
    listStackDepth: Int,
    viewModel: MyOrdersViewModel,
) {
    // Each new value of the view model's state flow recomposes the screen with the latest lists,
    // dialogs and shift data.
    val uiState by viewModel.state.collectAsState()
    // Starts at 0. `onRequestLocationPermission` increments it, and the new value is handed to
    // `LocationPermissionEffect` as its argument.
    var permissionRequestId by remember { mutableIntStateOf(0) }
    val openLocationSettings = rememberOpenLocationSettings()
    val lifecycleOwner = LocalLifecycleOwner.current
    // A depth of 0 or 1 means only the list is on the stack. For example, a tab that is selected
    // with depth 2 gives false.
    val surfaceShown = isTabSelected && listStackDepth <= 1

    // Keyed on the owner and on visibility, so a change in either disposes the previous
    // registration and runs this block again with the new values.
    DisposableEffect(lifecycleOwner, surfaceShown) {
        // When the list is hidden, invisibility is reported at once and no lifecycle observer is
        // registered.
        if (!surfaceShown) {
            viewModel.onSurfaceVisible(false)
            return@DisposableEffect MyOrdersNoOpDisposable()
        }
        // While shown, visibility follows the lifecycle. ON_START reports true, ON_STOP reports
        // false, and every other event is ignored.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.onSurfaceVisible(true)
                Lifecycle.Event.ON_STOP -> viewModel.onSurfaceVisible(false)
                else -> Unit
            }
        }
        // Lifecycle delivers catch-up events to a newly added observer, so an owner that is
        // already started sends ON_START right away and visibility becomes true without waiting.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The effect's disposal object is built from the owner, the observer and the view model.
        MyOrdersObserverDisposable(lifecycleOwner, observer, viewModel)
    }

    // A permission grant or refusal for each request is passed to the view model.
    LocationPermissionEffect(permissionRequestId) { granted -> viewModel.onLocationPermissionResult(granted) }
    OrdersScreenEventHandler(
        events = viewModel.events,
        coordinator = inputModel.coordinator,
        onRequestLocationPermission = { permissionRequestId++ },
        onOpenLocationSettings = openLocationSettings,
    )
    // The three dialogs are driven by their own fields in `uiState`; their confirm and dismiss
    // actions call the view model.
    LocationPermissionDialog(uiState.locationDialog, viewModel::onOpenLocationSettings, viewModel::onDismissLocationPermission)
    NotificationPermissionDialog(uiState.notificationsSettingsDialog, viewModel::onOpenNotificationsSettings, viewModel::onDismissNotificationsSettings)
    ShiftConfirmDialog(uiState.shiftConfirm, uiState.shiftActionPhase, viewModel::onDismissShiftConfirm, viewModel::onConfirmShift)

    // Pull-to-refresh passes `refreshing = false`, so the indicator is never held in the
    // refreshing state. One pull refreshes both the assigned orders and the shift.
    CollapsingListScreen(
        title = stringResource(UiRes.string.my_orders),
        modifier = Modifier.fillMaxSize(),
        trailingActions = {
            OnlineShiftTrailing(
                online = uiState.online,
                locationShare = uiState.locationShare,
                onChipClick = MyOrdersShiftChipClick(viewModel),
                unreadNotifications = inputModel.unreadNotifications,
                onOpenNotifications = inputModel.onOpenNotifications,
            )
        },
    ) { listState, contentPadding ->
        PullRefresh(
            refreshing = false,
            onRefresh = {
                viewModel.refreshAssignedOrders()
                viewModel.refreshShift()
            },
        ) {
            // Uses the list state and content padding that the collapsing screen hands in.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = contentPadding,
                verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
            ) {
                // The assigned section is emitted before the history, so it always appears above
                // it.
                assignedItems(uiState, viewModel)
                historyItems(uiState, viewModel)
            }
        }
    }
}

/**
 * Emits one keyed item. The title is a composable lambda, so `stringResource` is resolved inside
 * the item's own composition.
 */
private fun LazyListScope.sectionTitle(key: String, title: @Composable () -> String) = item(key = key) {
    Text(title(), style = AspanTheme.typography.subtitle, color = AspanTheme.colors.primaryText)
}

/**
 * Exactly one branch runs per composition, so at most one of the loading, error or empty items is
 * emitted.
 */
private fun LazyListScope.assignedItems(uiState: MyOrdersUiState, viewModel: MyOrdersViewModel) {
    when (val state = uiState.assignedState) {
        // A retry from the error state calls `refreshAssignedOrders(true)`.
        ContentState.Loading -> item(key = "assigned-loading") { OrderListSkeleton() }
        is ContentState.Error -> item(key = "assigned-error") { state.toErrorState(onRetry = { viewModel.refreshAssignedOrders(true) }) }
        // Offline shows the same empty message as Empty, with no retry, unlike the history
        // section.
        ContentState.Empty, ContentState.Offline -> item(key = "assigned-empty") { AssignedEmpty() }
        is ContentState.Content -> {
            val current = state.data.currentOrders
            val upcoming = state.data.upcoming
            // Content with both lists empty falls back to the empty message. It reuses the
            // "assigned-empty" key, which is safe because only one branch emits it.
            if (current.isEmpty() && upcoming.isEmpty()) item(key = "assigned-empty") { AssignedEmpty() }
            if (current.isNotEmpty()) {
                sectionTitle("current-title") { stringResource(UiRes.string.my_orders_current) }
                // Keys are prefixed "current:" and "upcoming:", so the same id in both lists still
                // gets two distinct keys. Every item gets a null content type from
                // `MyOrdersCurrentItemContentType`.
                items(current, key = { "current:${it.id}" }, contentType = MyOrdersCurrentItemContentType()) { order ->
                    OrderRow(order.type, order.price, order.pickup, order.destination, statusTitle(order), MyOrdersOpenOrderClick(viewModel, order))
                }
            }
            if (upcoming.isNotEmpty()) {
                sectionTitle("upcoming-title") { stringResource(UiRes.string.my_orders_upcoming) }
                // The subtitle is the scheduled dispatch time rather than a status, because a
                // booked order has not started yet.
                items(upcoming, key = { "upcoming:${it.id}" }, contentType = MyOrdersUpcomingItemContentType()) { order ->
                    OrderRow(order.type, order.price, order.pickup, order.destination, formatJobDispatchAt(order.scheduledAtEpochMs), MyOrdersOpenUpcomingClick(viewModel, order)) {
                        // While any cancel is in flight, every cancel button is disabled and only
                        // the matching row shows loading. For example, with `cancelingOrderId`
                        // "42", row 42 spins and the others are greyed. A tap on a disabled button
                        // goes through `MyOrdersUnavailableHandler` to `viewModel.onUnavailable`.
                        SecondaryButton(
                            text = stringResource(UiRes.string.my_orders_cancel_scheduled),
                            onClick = MyOrdersCancelScheduledClick(viewModel, order),
                            modifier = Modifier.fillMaxWidth(),
                            enabled = uiState.cancelingOrderId == null,
                            loading = uiState.cancelingOrderId == order.id,
                            onUnavailable = MyOrdersUnavailableHandler(viewModel),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The title and filter are emitted before the state branch, so they stay visible during loading,
 * errors and empty results.
 */
private fun LazyListScope.historyItems(uiState: MyOrdersUiState, viewModel: MyOrdersViewModel) {
    sectionTitle("history-title") { stringResource(UiRes.string.my_orders_history) }
    // The filter choices are all `DriverOrderHistoryFilter` entries in declaration order. The
    // handler is remembered per view model, so it is recreated only when the view model changes.
    item(key = "history-filter") {
        val filters = DriverOrderHistoryFilter.entries
        val onFilter = remember(viewModel) { MyOrdersHistoryFilterHandler(viewModel) }
        SegmentedControl(
            items = filters.map {
                // Completed gets the completed label, and every other entry gets the canceled
                // label.
                stringResource(
                    if (it == DriverOrderHistoryFilter.Completed) UiRes.string.my_orders_history_completed
                    else UiRes.string.my_orders_history_canceled,
                )
            },
            selectedIndex = filters.indexOf(uiState.historyFilter),
            onSelect = { onFilter(filters[it]) },
        )
    }
    // As in the assigned section, exactly one history branch emits its items.
    when (val state = uiState.historyState) {
        ContentState.Loading -> item(key = "history-loading") { OrderListSkeleton() }
        is ContentState.Error -> item(key = "history-error") { state.toErrorState(onRetry = MyOrdersHistoryRetry(viewModel)) }
        // Offline shows a load-error message with a refresh action that retries the history in the
        // same way as the error state.
        ContentState.Offline -> item(key = "history-offline") {
            EmptyState(
                icon = AspanIcons.info,
                message = stringResource(UiRes.string.orders_load_error),
                modifier = Modifier.fillMaxWidth(),
                actionText = stringResource(UiRes.string.refresh),
                onAction = MyOrdersHistoryRetry(viewModel),
            )
        }
        // Empty carries no action, unlike Offline.
        ContentState.Empty -> item(key = "history-empty") {
            EmptyState(AspanIcons.orders, stringResource(UiRes.string.my_orders_history_empty), Modifier.fillMaxWidth())
        }
        is ContentState.Content -> {
            // One order-click handler is shared by all rows; each row wraps it with its own order.
            val onOrderClick = MyOrdersHistoryOrderClick(viewModel)
            items(state.data, key = { "history:${it.id}" }, contentType = MyOrdersHistoryItemContentType()) { order ->
                val status = stringResource(
                    if (order.status == OrderStatus.Canceled) UiRes.string.yol_status_canceled else UiRes.string.yol_status_completed,
                )
                // Uses the completion time when it is positive, otherwise the scheduled time. For
                // example, `completedAtEpochMs` 0 and scheduled 1 700 000 000 000 gives the
                // scheduled date.
                val at = formatJobDateTime(order.completedAtEpochMs.takeIf { it > 0L } ?: order.scheduledAtEpochMs)
                // Blank parts are dropped before joining with " · ", so a blank date leaves just
                // the status with no trailing separator.
                OrderRow(order.type, order.price, order.pickup, order.destination, listOf(status, at).filter { it.isNotBlank() }.joinToString(" · "), MyOrdersHistoryOrderItemClick(onOrderClick, order))
            }
        }
    }
}

/**
 * Shared by the Empty and Offline states and by content with no orders.
 */
@Composable
private fun AssignedEmpty() {
    EmptyState(AspanIcons.orders, stringResource(UiRes.string.my_orders_empty), Modifier.fillMaxWidth())
}

/**
 * The whole card is clickable. Pickup and destination lines always show, while price and subtitle
 * show only when they are not blank. The optional `actions` slot is drawn last, under the
 * destination.
 */
@Composable
private fun OrderRow(
    type: OrderType,
    price: String,
    pickup: String,
    destination: String,
    subtitle: String,
    onClick: () -> Unit,
    actions: (@Composable () -> Unit)? = null,
) {
    val colors = AspanTheme.colors
    BaseCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.xs)) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                OrderTypeBadge(type.toUi())
                // A blank price leaves the badge alone at the start of the row.
                if (price.isNotBlank()) OrderPriceText(price)
            }
            if (subtitle.isNotBlank()) Text(subtitle, style = AspanTheme.typography.bodySmall, color = colors.secondaryText)
            Text(pickup, style = AspanTheme.typography.body, color = colors.primaryText)
            // The destination line gets an arrow prefix even when `destination` is empty.
            Text("→ $destination", style = AspanTheme.typography.body, color = colors.primaryText)
            actions?.invoke()
        }
    }
}
