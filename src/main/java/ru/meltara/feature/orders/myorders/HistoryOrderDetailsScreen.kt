/*
 * Renders the details of one past order from the state held by HistoryOrderDetailsViewModel. The
 * screen collects that state. CollapsingListScreen supplies the list state and padding that the
 * content list reuses. AnimatedContentStateBox switches between a skeleton, an error view given
 * viewModel::load, and the order content. The route GeoJSON and its approximate flag travel from
 * the state to the map card separately from the order itself, and optional rows appear only when
 * their data is present.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.aspan.ui.UiRes
import com.aspan.ui.orders_destination
import com.aspan.ui.orders_details_title
import com.aspan.ui.orders_pickup
import com.aspan.ui.orders_route_distance
import com.aspan.ui.route_approximate_hint
import com.aspan.ui.yol_status_canceled
import com.aspan.ui.yol_status_completed
import com.aspan.ui.address.AddressRouteCard
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.OrderDetailsSkeleton
import com.aspan.ui.components.text.Text
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.layout.parentScrollEnabled
import com.aspan.ui.map.RouteCardMap
import com.aspan.ui.order.OrderPriceText
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.theme.AspanTheme

import org.jetbrains.compose.resources.stringResource

import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.OrderStatus
import ru.meltara.feature.orders.OrdersCoordinator
import ru.meltara.feature.orders.formatScheduledAt
import ru.meltara.feature.orders.toUi

/**
 * Back navigation goes through the coordinator. This composable reaches viewModel::load only
 * through the error view's callback.
 */
@Composable
fun HistoryOrderDetailsScreen(
    coordinator: OrdersCoordinator,
    viewModel: HistoryOrderDetailsViewModel,
) {
    // Collecting as state recomposes on every emission, so the route fields are read from the same
    // snapshot as screenState.
    val uiState by viewModel.state.collectAsState()
    CollapsingListScreen(
        title = stringResource(UiRes.string.orders_details_title),
        modifier = Modifier.fillMaxSize(),
        onBack = coordinator::onBack,
    ) { listState, contentPadding ->
        AnimatedContentStateBox(uiState.screenState) { displayState ->
            when (displayState) {
                // Empty and Offline reuse the loading skeleton, so neither gets its own message.
                // The skeleton takes contentPadding so it sits inside the same insets as the list.
                ContentState.Loading, ContentState.Empty, ContentState.Offline ->
                    OrderDetailsSkeleton(modifier = Modifier.padding(contentPadding))
                is ContentState.Error -> Box(
                    modifier = Modifier.fillMaxSize().padding(contentPadding),
                    contentAlignment = Alignment.TopStart,
                ) { displayState.toErrorState(viewModel::load) }
                is ContentState.Content -> HistoryOrderDetailsContent(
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

@Composable
private fun HistoryOrderDetailsContent(
    order: DriverOrder,
    routeGeoJson: String?,
    routeIsApproximate: Boolean,
    listState: LazyListState,
    contentPadding: PaddingValues,
) {
    // Takes listState and contentPadding from CollapsingListScreen so the collapsing header
    // follows this list's scroll. User scrolling is allowed only when parentScrollEnabled()
    // returns true.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        userScrollEnabled = parentScrollEnabled(),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
    ) {
        // Stable string keys keep each row's identity when optional rows appear or vanish between
        // recompositions. The map is drawn with interactive set to false, so it only displays the
        // pickup, dropoff and route.
        item(key = "map") {
            RouteCardMap(
                pickup = order.pickupPoint,
                dropoff = order.dropoffPoint,
                routeGeoJson = routeGeoJson,
                routeIsApproximate = routeIsApproximate,
                interactive = false,
            )
        }
        // The hint needs both conditions: a route flagged approximate but with a null GeoJSON
        // shows no hint, and a non-approximate route shows none either.
        if (routeIsApproximate && routeGeoJson != null) {
            item(key = "route-approx") {
                Text(
                    text = stringResource(UiRes.string.route_approximate_hint),
                    style = AspanTheme.typography.body,
                    color = AspanTheme.colors.secondaryText,
                )
            }
        }
        item(key = "header") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OrderTypeBadge(order.type.toUi())
                // A blank price leaves out the price text, so the badge stands alone in the row.
                if (order.price.isNotBlank()) OrderPriceText(order.price)
            }
        }
        item(key = "status") {
            val statusText = stringResource(
                when (order.status) {
                    OrderStatus.Canceled -> UiRes.string.yol_status_canceled
                    else -> UiRes.string.yol_status_completed
                }
            )
            Text(
                text = statusText,
                style = AspanTheme.typography.subtitle,
                color = AspanTheme.colors.secondaryText,
            )
        }
        // Only a positive timestamp adds the schedule row. For example, 0L skips the row, while a
        // positive value is passed to formatScheduledAt.
        order.scheduledAtEpochMs.takeIf { it > 0L }?.let { at ->
            item(key = "when") {
                Text(
                    text = formatScheduledAt(at),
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
        // The distance is an already formatted string that is inserted into the resource as its
        // argument. A blank value drops the row entirely.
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
