/*
 * Shows the details of an upcoming scheduled order and lets the driver cancel it. The screen
 * collects the view model's state and renders a skeleton, an error view or the detail list
 * according to `screenState`. A separate handler collects the view model's one-off events and
 * turns them into feedback messages or back navigation. The cancel button appears only once
 * content has loaded, and a successful cancel shows a success message and then leaves the screen.
 */
package ru.meltara.feature.orders.myorders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import com.aspan.ui.UiRes
import com.aspan.ui.my_orders_cancel_scheduled
import com.aspan.ui.my_orders_scheduled_canceled
import com.aspan.ui.orders_destination
import com.aspan.ui.orders_details_title
import com.aspan.ui.orders_pickup
import com.aspan.ui.orders_route_distance
import com.aspan.ui.address.AddressRouteCard
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.loading.OrderDetailsSkeleton
import com.aspan.ui.components.text.Text
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.layout.parentScrollEnabled
import com.aspan.ui.map.RouteCardMap
import com.aspan.ui.order.OrderPriceText
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.order.formatJobDispatchAt
import com.aspan.ui.components.snackbar.SnackbarType
import com.aspan.ui.theme.AspanTheme
import ru.meltara.domain.model.DriverOrder
import ru.meltara.feature.orders.toUi
import ru.meltara.feature.orders.OrdersCoordinator
import kotlinx.coroutines.flow.Flow

@Composable
fun UpcomingOrderDetailsScreen(
    coordinator: OrdersCoordinator,
    viewModel: UpcomingOrderDetailsViewModel,
) {
    // Each new state emission recomposes the screen, so the button, the list and the route data
    // all read one consistent snapshot.
    val uiState by viewModel.state.collectAsState()
    // This runs on every composition, but the collection inside is keyed on the flow, so it starts
    // only once per flow instance.
    UpcomingOrderDetailsEventHandler(viewModel.events, coordinator)

    // `order` is non-null only in the Content state, and it decides whether the bottom bar exists
    // at all.
    val order = (uiState.screenState as? ContentState.Content)?.data

    CollapsingListScreen(
        title = stringResource(UiRes.string.orders_details_title),
        modifier = Modifier.fillMaxSize(),
        onBack = coordinator::onBack,
        bottomBar = order?.let {
            {
                // While a cancel is in flight, the button is disabled and shows a spinner, which
                // blocks repeated cancel taps until the view model clears `canceling`.
                SecondaryButton(
                    text = stringResource(UiRes.string.my_orders_cancel_scheduled),
                    onClick = viewModel::onCancel,
                    enabled = !uiState.canceling,
                    loading = uiState.canceling,
                    onUnavailable = viewModel::onUnavailable,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    ) { listState, contentPadding ->
        AnimatedContentStateBox(
            state = uiState.screenState,
        ) { displayState ->
            when (displayState) {
                // Empty and Offline reuse the loading skeleton, so neither state shows its own
                // message on this screen.
                ContentState.Loading, ContentState.Empty, ContentState.Offline -> OrderDetailsSkeleton(
                    modifier = Modifier.padding(contentPadding),
                )
                is ContentState.Error -> Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(contentPadding),
                ) {
                    // `load` is passed as the retry action, so retrying from the error view
                    // reloads the order through the view model.
                    displayState.toErrorState(viewModel::load)
                }
                is ContentState.Content -> {
                    UpcomingOrderDetailsContent(
                        order = displayState.data,
                        routeGeoJson = uiState.routeGeoJson,
                        routeIsApproximate = uiState.routeIsApproximate,
                        listState = listState,
                        contentPadding = contentPadding,
                    )
                }
            }
        }
    }
}

@Composable
private fun UpcomingOrderDetailsEventHandler(
    events: Flow<UpcomingOrderDetailsEvent>,
    coordinator: OrdersCoordinator,
) {
    val feedback = LocalFeedbackController.current
    // The effect is keyed on `events`, so a new flow instance cancels the old collection and
    // starts a fresh one. Collection also stops when the handler leaves composition.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                is UpcomingOrderDetailsEvent.Failed ->
                    feedback.present(event.failure.code)
                // The success message is presented before `onBack` is called, so the confirmation
                // is raised while this screen is still shown.
                UpcomingOrderDetailsEvent.Canceled -> {
                    feedback.present(
                        SnackbarType.Success,
                        UiRes.string.my_orders_scheduled_canceled,
                    )
                    coordinator.onBack()
                }
                is UpcomingOrderDetailsEvent.Notice ->
                    feedback.present(event.type, event.text)
            }
        }
    }
}

@Composable
private fun UpcomingOrderDetailsContent(
    order: DriverOrder,
    routeGeoJson: String?,
    routeIsApproximate: Boolean,
    listState: androidx.compose.foundation.lazy.LazyListState,
    contentPadding: PaddingValues,
) {
    // The list's own scrolling follows the parent's flag, which keeps it in step with the
    // collapsing container that owns `listState`.
    val parentScrollEnabled = parentScrollEnabled()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        userScrollEnabled = parentScrollEnabled,
    ) {
        // Stable keys let the lazy list keep each item's state when the optional rows (badge,
        // time, distance) appear or disappear between compositions.
        item(key = "map") {
            RouteCardMap(
                pickup = order.pickupPoint,
                dropoff = order.dropoffPoint,
                routeGeoJson = routeGeoJson,
                routeIsApproximate = routeIsApproximate,
                interactive = false,
            )
        }
        // The approximate-route badge needs both conditions. An approximate flag with no GeoJSON
        // shows no badge.
        if (routeIsApproximate && routeGeoJson != null) {
            item(key = "route-approx") { ApproximateRouteBadge() }
        }
        item(key = "header") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OrderTypeBadge(type = order.type.toUi())
                // A blank price drops the price text. The badge stays at the start because the row
                // uses SpaceBetween.
                if (order.price.isNotBlank()) {
                    OrderPriceText(price = order.price)
                }
            }
        }
        item(key = "status") {
            DispatchStatusBanner(activeStatus = null)
        }
        // A timestamp of 0 or below counts as unset. For example, `scheduledAtEpochMs` = 0 gives
        // null, so the "when" row is skipped, while any positive value is formatted.
        val scheduled = order.scheduledAtEpochMs.takeIf { it > 0L }
        if (scheduled != null) {
            item(key = "when") {
                Text(
                    text = formatJobDispatchAt(scheduled),
                    style = AspanTheme.typography.body,
                    color = AspanTheme.colors.secondaryText,
                )
            }
        }
        item(key = "route") {
            AddressRouteCard(
                pickupTitle = stringResource(UiRes.string.orders_pickup),
                pickupAddress = order.pickup,
                dropoffTitle = stringResource(UiRes.string.orders_destination),
                dropoffAddress = order.destination,
            )
        }
        // The distance row is omitted when `tripDistance` is blank. Otherwise the raw string is
        // inserted into the localized distance template.
        if (order.tripDistance.isNotBlank()) {
            item(key = "distance") {
                Text(
                    text = stringResource(UiRes.string.orders_route_distance, order.tripDistance),
                    style = AspanTheme.typography.body,
                    color = AspanTheme.colors.secondaryText,
                )
            }
        }
    }
}
