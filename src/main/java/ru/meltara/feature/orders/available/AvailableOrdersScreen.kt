/*
 * Draws the available-orders screen from the view model's state and sends lifecycle visibility,
 * permission results and user actions back to that view model. Shift loading and offline are
 * checked before the animated content box, so neither goes through its transition. The other
 * ContentState cases show a skeleton, an error, an empty state chosen by location sharing, or a
 * pull-to-refresh list. The filter control sits under the title except while the shift loads or
 * the screen is offline. The location, notification and shift-confirmation dialogs are composed on
 * every pass and are driven by fields of the same state.
 */
package ru.meltara.feature.orders.available

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import org.jetbrains.compose.resources.stringResource
import com.aspan.ui.UiRes
import com.aspan.ui.available_orders
import com.aspan.ui.available_orders_filter_all
import com.aspan.ui.available_orders_filter_delivery
import com.aspan.ui.available_orders_filter_package
import com.aspan.ui.available_orders_filter_taxi
import com.aspan.ui.available_orders_location_required_action
import com.aspan.ui.available_orders_location_required_description
import com.aspan.ui.available_orders_location_required_title
import com.aspan.ui.available_orders_offline_description
import com.aspan.ui.available_orders_offline_title
import com.aspan.ui.orders_empty
import com.aspan.ui.orders_empty_description
import com.aspan.ui.orders_empty_locating_description
import com.aspan.ui.orders_empty_locating_title
import com.aspan.ui.orders_filter_empty
import com.aspan.ui.orders_filter_empty_description
import com.aspan.ui.orders_filter_empty_show_all
import com.aspan.ui.refresh
import com.aspan.ui.components.empty.EmptyState
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.OrderListSkeleton
import com.aspan.ui.components.tabs.SegmentedControl
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.layout.PullRefresh
import com.aspan.ui.order.ProvideTickingNowEpochMs
import com.aspan.ui.theme.AspanTheme
import ru.meltara.domain.model.LocationShareState
import ru.meltara.domain.model.OrderOffer
import ru.meltara.feature.orders.LocationSettingsTarget
import ru.meltara.feature.orders.LocationPermissionDialog
import ru.meltara.feature.orders.LocationPermissionEffect
import ru.meltara.feature.orders.NotificationPermissionDialog
import ru.meltara.feature.orders.OnlineShiftTrailing
import ru.meltara.feature.orders.OrdersScreenEventHandler
import ru.meltara.feature.orders.ShiftConfirmDialog
import ru.meltara.feature.orders.rememberOpenLocationSettings

/**
 * Reading uiState through `by` means each new state value recomposes this function, and the
 * dialogs, header and body all read that one snapshot.
 */
@Composable
fun AvailableOrdersScreen(
    inputModel: AvailableOrdersInputModel,
    viewModel: AvailableOrdersViewModel,
) {
    val uiState by viewModel.state.collectAsState()
    // Counter passed to LocationPermissionEffect. A new request reaches it only when this number
    // changes, so each request from the event handler bumps it (0 to 1 to 2) instead of setting a
    // flag that could repeat the same value.
    var permissionRequestId by remember { mutableIntStateOf(0) }
    // The same opener is used by the event handler and by the empty state's location action, so
    // both reach location settings the same way.
    val openLocationSettings = rememberOpenLocationSettings()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reports surface visibility to the view model while the screen is started.
    DisposableEffect(lifecycleOwner) {
        // Only ON_START and ON_STOP are mapped; every other lifecycle event leaves visibility
        // unchanged.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.onSurfaceVisible(true)
                Lifecycle.Event.ON_STOP -> viewModel.onSurfaceVisible(false)
                else -> Unit
            }
        }
        // When the effect starts under an owner that is already started, visible is reported at
        // once rather than waiting for the observer.
        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            viewModel.onSurfaceVisible(true)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Disposal runs when the screen leaves composition or lifecycleOwner, the effect key,
        // changes. It always ends with visible false, even if no ON_STOP arrived.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            viewModel.onSurfaceVisible(false)
        }
    }

    // Keyed on Unit, so onAppear runs once each time the screen enters composition, not on
    // recomposition or on each lifecycle start.
    LaunchedEffect(Unit) {
        viewModel.onAppear()
    }

    LocationPermissionEffect(permissionRequestId) { granted ->
        viewModel.onLocationPermissionResult(granted)
    }
    // Turns view-model events into navigation through the input model's coordinator. A
    // location-permission request becomes a counter bump, and a settings request goes to the
    // shared opener.
    OrdersScreenEventHandler(
        events = viewModel.events,
        coordinator = inputModel.coordinator,
        onRequestLocationPermission = { permissionRequestId++ },
        onOpenLocationSettings = openLocationSettings,
    )
    LocationPermissionDialog(
        dialog = uiState.locationDialog,
        onOpenSettings = viewModel::onOpenLocationSettings,
        onDismiss = viewModel::onDismissLocationPermission,
    )
    NotificationPermissionDialog(
        visible = uiState.notificationsSettingsDialog,
        onOpenSettings = viewModel::onOpenNotificationsSettings,
        onDismiss = viewModel::onDismissNotificationsSettings,
    )
    // Receives both the pending confirmation and the current action phase, so the dialog can
    // reflect an action in progress.
    ShiftConfirmDialog(
        confirm = uiState.shiftConfirm,
        phase = uiState.shiftActionPhase,
        onDismiss = viewModel::onDismissShiftConfirm,
        onConfirm = viewModel::onConfirmShift,
    )

    // The layout hands its own list state and content padding to the body lambda. The list below
    // reuses that state, which lets a filter change scroll the same list the collapsing header
    // follows.
    CollapsingListScreen(
        title = stringResource(UiRes.string.available_orders),
        modifier = Modifier.fillMaxSize(),
        trailingActions = {
            OnlineShiftTrailing(
                online = uiState.online,
                locationShare = uiState.locationShare,
                viewModel::onShiftChipClick,
                unreadNotifications = inputModel.unreadNotifications,
                onOpenNotifications = inputModel.onOpenNotifications,
            )
        },
        belowTitle = if (uiState.shiftLoading || uiState.screenState is ContentState.Offline) {
            // Null removes the filter control entirely rather than disabling it.
            null
        } else {
            {
                // The four labels are matched to entries by position, both for the selected index
                // and for filters[it] in onSelect, so the enum and the label list must change
                // together. If indexOf finds nothing it returns -1, and coerceAtLeast turns that
                // into 0, the first tab.
                val filters = AvailableOrderFilter.entries
                SegmentedControl(
                    items = listOf(
                        stringResource(UiRes.string.available_orders_filter_all),
                        stringResource(UiRes.string.available_orders_filter_taxi),
                        stringResource(UiRes.string.available_orders_filter_delivery),
                        stringResource(UiRes.string.available_orders_filter_package),
                    ),
                    selectedIndex = filters.indexOf(uiState.filter).coerceAtLeast(0),
                    onSelect = { viewModel.onFilterSelected(filters[it]) },
                    modifier = Modifier.padding(horizontal = AspanTheme.spacing.xs),
                )
            }
        },
    ) { listState, contentPadding ->
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            // Order matters: shiftLoading wins over any screenState, and Offline is caught before
            // the animated box, so only the remaining states animate between each other.
            when {
                uiState.shiftLoading -> AvailableOrdersShiftLoading()
                uiState.screenState is ContentState.Offline -> AvailableOrdersOffline(contentPadding)
                else -> AnimatedContentStateBox(
                    state = uiState.screenState,
                ) { displayState ->
                    when (displayState) {
                        // Unlike the shift-loading skeleton, this one is padded by the layout's
                        // content padding.
                        ContentState.Loading -> AvailableOrdersLoading(contentPadding)
                        is ContentState.Error -> AvailableOrdersError(
                            state = displayState,
                            contentPadding = contentPadding,
                            onRetry = viewModel::load,
                        )

                        // Refresh here calls load() with no argument. The list's pull-to-refresh
                        // uses load(true).
                        ContentState.Empty -> AvailableOrdersEmpty(
                            contentPadding = contentPadding,
                            locationShare = uiState.locationShare,
                            onRefresh = { viewModel.load() },
                            onOpenLocationSettings = {
                                openLocationSettings(LocationSettingsTarget.AppPermission)
                            },
                        )

                        is ContentState.Content -> AvailableOrdersList(
                            orders = uiState.filteredOrders(),
                            filter = uiState.filter,
                            listState = listState,
                            contentPadding = contentPadding,
                            uiState = uiState,
                            viewModel = viewModel,
                        )

                        // displayState comes from AnimatedContentStateBox rather than straight
                        // from uiState, so Offline is handled here too and the when stays
                        // exhaustive.
                        ContentState.Offline -> AvailableOrdersOffline(contentPadding)
                    }
                }
            }
        }
    }
}

@Composable
private fun AvailableOrdersShiftLoading() {
    // Drawn without content padding, filling the box under the header.
    OrderListSkeleton()
}

@Composable
private fun AvailableOrdersLoading(contentPadding: PaddingValues) {
    OrderListSkeleton(
        Modifier.padding(contentPadding),
    )
}

@Composable
private fun AvailableOrdersError(
    state: ContentState.Error,
    contentPadding: PaddingValues,
    onRetry: () -> Unit,
) {
    // Centered inside the padded area so the error sits in the visible region below the header.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Rendering is delegated to toErrorState, with retry wired to viewModel::load.
        state.toErrorState(onRetry = onRetry)
    }
}

@Composable
private fun AvailableOrdersOffline(contentPadding: PaddingValues) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // No action is given, so the offline screen offers no retry; it is left only when the
        // state changes.
        EmptyState(
            icon = AspanIcons.location,
            message = stringResource(UiRes.string.available_orders_offline_title),
            description = stringResource(UiRes.string.available_orders_offline_description),
        )
    }
}

@Composable
private fun AvailableOrdersEmpty(
    contentPadding: PaddingValues,
    locationShare: LocationShareState,
    onRefresh: () -> Unit,
    onOpenLocationSettings: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // Failed shows a location-required message whose action opens the app's permission
        // settings. Live shows the ordinary empty message with refresh. Every other share state
        // shows the locating message, also with refresh.
        when (locationShare) {
            LocationShareState.Failed -> EmptyState(
                icon = AspanIcons.location,
                message = stringResource(UiRes.string.available_orders_location_required_title),
                description = stringResource(UiRes.string.available_orders_location_required_description),
                actionText = stringResource(UiRes.string.available_orders_location_required_action),
                onAction = onOpenLocationSettings,
            )

            LocationShareState.Live -> EmptyState(
                icon = AspanIcons.orders,
                message = stringResource(UiRes.string.orders_empty),
                description = stringResource(UiRes.string.orders_empty_description),
                actionText = stringResource(UiRes.string.refresh),
                onAction = onRefresh,
            )

            else -> EmptyState(
                icon = AspanIcons.location,
                message = stringResource(UiRes.string.orders_empty_locating_title),
                description = stringResource(UiRes.string.orders_empty_locating_description),
                actionText = stringResource(UiRes.string.refresh),
                onAction = onRefresh,
            )
        }
    }
}

/**
 * Gets orders already filtered by the caller, plus the filter itself, which is used only to
 * explain an empty result and to reset scrolling.
 */
@Composable
private fun AvailableOrdersList(
    orders: List<OrderOffer>,
    filter: AvailableOrderFilter,
    listState: LazyListState,
    contentPadding: PaddingValues,
    uiState: AvailableOrdersUiState,
    viewModel: AvailableOrdersViewModel,
) {
    // Theme motion is read here in composable scope and passed to each item instead of being read
    // per item.
    val motion = AspanTheme.motion
    // Scrolls to the top whenever the filter changes. It also runs on first composition, so the
    // list opens at its first item.
    LaunchedEffect(filter) {
        listState.scrollToItem(0)
    }
    // Every list item is composed inside ProvideTickingNowEpochMs.
    ProvideTickingNowEpochMs {
        // The spinner follows uiState.refreshing, and the pull gesture calls load(true), unlike
        // the button actions, which call load().
        PullRefresh(
            refreshing = uiState.refreshing,
            onRefresh = { viewModel.load(true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = contentPadding,
                verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
            ) {
                // Content can still yield no orders once filtered. If the filter is not All, the
                // action resets the filter to All; with All selected, the action reloads instead.
                if (orders.isEmpty()) {
                    // A fixed key keeps this placeholder a single stable item while the filter
                    // changes.
                    item(key = "filtered-empty") {
                        val emptyByFilter = filter != AvailableOrderFilter.All
                        EmptyState(
                            icon = AspanIcons.orders,
                            message = stringResource(
                                if (emptyByFilter) UiRes.string.orders_filter_empty
                                else UiRes.string.orders_empty,
                            ),
                            description = stringResource(
                                if (emptyByFilter) UiRes.string.orders_filter_empty_description
                                else UiRes.string.orders_empty_description,
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = AspanTheme.spacing.xl),
                            actionText = stringResource(
                                if (emptyByFilter) UiRes.string.orders_filter_empty_show_all
                                else UiRes.string.refresh,
                            ),
                            onAction = {
                                if (emptyByFilter) viewModel.onFilterSelected(AvailableOrderFilter.All)
                                else viewModel.load()
                            },
                        )
                    }
                } else {
                    // Items are keyed by order id, so each row keeps its state when the list is
                    // reordered or refreshed. LazyColumn rejects duplicate keys, so ids must be
                    // unique within the filtered list.
                    items(
                        items = orders,
                        key = { it.id },
                    ) { order ->
                        AvailableOrdersListItem(order, uiState, viewModel, motion)
                    }
                }
            }
        }
    }
}
