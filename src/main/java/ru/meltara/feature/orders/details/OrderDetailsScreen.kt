/*
 * Shows the details of a single order offer and lets the user accept it. The screen collects the
 * view model's state and hands its event flow to OrderDetailsEventHandler. It then chooses what to
 * render: an "already taken" empty state, a skeleton, the loaded order, or an error with retry.
 * OrderDetailsContent turns a loaded OrderOffer into a keyed lazy list of map, header, times,
 * addresses and trip figures. It keeps a local clock so the relative times are recomputed while
 * the screen stays open.
 */
package ru.meltara.feature.orders.details

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.aspan.ui.UiRes
import com.aspan.ui.back
import com.aspan.ui.orders_accept_order
import com.aspan.ui.orders_accept_scheduled
import com.aspan.ui.orders_accept_taken
import com.aspan.ui.orders_accept_taken_description
import com.aspan.ui.orders_destination
import com.aspan.ui.orders_details_title
import com.aspan.ui.orders_dispatch_now
import com.aspan.ui.orders_pickup
import com.aspan.ui.orders_route_distance
import com.aspan.ui.orders_route_duration
import com.aspan.ui.address.AddressRouteCard
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.empty.EmptyState
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.OrderDetailsSkeleton
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.layout.parentScrollEnabled
import com.aspan.ui.map.RouteCardMap
import com.aspan.ui.order.OrderPriceText
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.order.formatJobDispatchAt
import com.aspan.ui.order.formatJobPublishedAt
import com.aspan.ui.theme.AspanTheme

import kotlin.time.Clock

import kotlinx.coroutines.delay

import org.jetbrains.compose.resources.stringResource

import ru.meltara.domain.model.OrderOffer
import ru.meltara.feature.orders.toUi

/**
 * Accept actions go to viewModel.onAccept and viewModel.onUnavailable, retries go to
 * viewModel.load, and back navigation goes to inputModel.coordinator.
 */
@Composable
fun OrderDetailsScreen(
    inputModel: OrderDetailsInputModel,
    viewModel: OrderDetailsViewModel,
) {
    // Any new state value from the view model triggers a recomposition of everything below that
    // reads uiState.
    val uiState by viewModel.state.collectAsState()

    // The handler is called on every recomposition, so it always receives the current openAssigned
    // and openHistory values alongside the event flow.
    OrderDetailsEventHandler(
        events = viewModel.events,
        openAssigned = uiState.openAssigned,
        openHistory = uiState.openHistory,
        inputModel = inputModel,
    )

    // This is non-null only in the Content state. Loading, Error, Empty and Offline all leave it
    // null, which also hides the bottom bar.
    val order = (uiState.screenState as? ContentState.Content)?.data

    CollapsingListScreen(
        title = stringResource(UiRes.string.orders_details_title),
        modifier = Modifier.fillMaxSize(),
        onBack = inputModel.coordinator::onBack,
        bottomBar = if (order == null || uiState.unavailable || uiState.openAssigned != null) {
            null
        } else {
            {
                // Scheduled orders get a different accept label from immediate ones.
                val label = stringResource(
                    if (order.isScheduled) UiRes.string.orders_accept_scheduled
                    else UiRes.string.orders_accept_order
                )
                // While an accept is in flight, the button is disabled and shows progress, so taps
                // during that time do not reach onAccept.
                PrimaryButton(
                    text = label,
                    onClick = viewModel::onAccept,
                    enabled = !uiState.accepting,
                    loading = uiState.accepting,
                    onUnavailable = viewModel::onUnavailable,
                )
            }
        },
    ) { listState, contentPadding ->
        when {
            // The unavailable flag is checked before screenState, so it replaces the order content
            // even when the order has already loaded.
            uiState.unavailable -> EmptyState(
                icon = AspanIcons.info,
                message = stringResource(UiRes.string.orders_accept_taken),
                description = stringResource(UiRes.string.orders_accept_taken_description),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding),
                actionText = stringResource(UiRes.string.back),
                onAction = inputModel.coordinator::onBack,
            )

            else -> AnimatedContentStateBox(
                state = uiState.screenState,
            ) { contentState ->
                when (contentState) {
                    ContentState.Loading -> OrderDetailsLoading(contentPadding)
                    is ContentState.Content -> OrderDetailsContent(
                        order = contentState.data,
                        routeGeoJson = uiState.routeGeoJson,
                        routeIsApproximate = uiState.routeIsApproximate,
                        listState = listState,
                        contentPadding = contentPadding,
                    )
                    is ContentState.Error -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(contentPadding),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Retry reloads through viewModel.load, and the result comes back to this
                        // screen as a new screenState.
                        contentState.toErrorState(onRetry = viewModel::load)
                    }
                    // Empty and Offline have no screen of their own here and show the same
                    // skeleton as Loading.
                    ContentState.Empty, ContentState.Offline -> OrderDetailsLoading(contentPadding)
                }
            }
        }
    }
}

/**
 * The placeholder is inset by the same padding the collapsing layout gives the real list.
 */
@Composable
private fun OrderDetailsLoading(contentPadding: PaddingValues) {
    OrderDetailsSkeleton(
        modifier = Modifier.padding(contentPadding),
    )
}

/**
 * Renders one loaded offer. The list state and padding come from CollapsingListScreen, not from a
 * locally remembered state.
 */
@Composable
private fun OrderDetailsContent(
    order: OrderOffer,
    routeGeoJson: String?,
    routeIsApproximate: Boolean,
    listState: LazyListState,
    contentPadding: PaddingValues,
) {
    // Refreshed every 30 seconds so the relative dispatch/published times stay current.
    var nowEpochMs by remember { mutableLongStateOf(Clock.System.now().toEpochMilliseconds()) }
    // The Unit key starts this loop once when the content enters composition. The loop has no exit
    // of its own and only stops when the composition cancels the effect.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            // Writing the state makes both time labels below recompute. The first refresh lands 30
            // seconds after the value captured by remember.
            nowEpochMs = Clock.System.now().toEpochMilliseconds()
        }
    }

    // Only scheduled orders get a formatted time relative to nowEpochMs; other orders show the
    // fixed "dispatch now" text.
    val dispatchLabel = if (order.isScheduled) {
        formatJobDispatchAt(
            scheduledAtEpochMs = order.scheduledAtEpochMs,
            nowEpochMs = nowEpochMs,
        )
    } else {
        stringResource(UiRes.string.orders_dispatch_now)
    }
    val publishedLabel = formatJobPublishedAt(
        createdAtEpochMs = order.createdAtEpochMs,
        nowEpochMs = nowEpochMs,
    )

    // Whether the user can scroll this list is taken from the surrounding layout.
    val userScrollEnabled = parentScrollEnabled()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        userScrollEnabled = userScrollEnabled,
    ) {
        // Fixed string keys keep each row's identity stable when the optional items appear or
        // disappear between recompositions.
        item(key = "map") {
            // The map is a static preview here (interactive = false) and gets the route line only
            // when routeGeoJson is non-null.
            RouteCardMap(
                pickup = order.pickupPoint,
                dropoff = order.dropoffPoint,
                routeGeoJson = routeGeoJson,
                routeIsApproximate = routeIsApproximate,
                interactive = false,
            )
        }
        // The notice requires both conditions. For example, routeIsApproximate = true with
        // routeGeoJson = null shows no notice, because no route line is drawn.
        if (routeIsApproximate && routeGeoJson != null) {
            item(key = "route-approx") {
                ApproximateRouteNotice(modifier = Modifier.fillMaxWidth())
            }
        }
        item(key = "header") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OrderTypeBadge(type = order.type.toUi())
                // With a blank price, the row holds only the type badge, pushed to the start by
                // SpaceBetween.
                if (order.price.isNotBlank()) {
                    OrderPriceText(price = order.price)
                }
            }
        }
        item(key = "dispatch") {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = dispatchLabel,
                    color = AspanTheme.colors.primaryText,
                    style = AspanTheme.typography.subtitle.copy(fontWeight = FontWeight.SemiBold),
                )
                // With a blank published label, the column holds only the dispatch line.
                if (publishedLabel.isNotBlank()) {
                    Text(
                        text = publishedLabel,
                        color = AspanTheme.colors.secondaryText,
                        style = AspanTheme.typography.body,
                    )
                }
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
        // The whole item is omitted when both values are blank, so no empty gap is added by the
        // list spacing.
        if (order.tripDistance.isNotBlank() || order.tripDuration.isNotBlank()) {
            item(key = "trip-meta") {
                Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.xs)) {
                    if (order.tripDistance.isNotBlank()) {
                        // Each value is shown on its own line, inserted into its localized format
                        // string. For example, a distance with a blank duration yields a single
                        // distance line.
                        Text(
                            text = stringResource(
                                UiRes.string.orders_route_distance,
                                order.tripDistance,
                            ),
                            color = AspanTheme.colors.secondaryText,
                            style = AspanTheme.typography.body,
                        )
                    }
                    if (order.tripDuration.isNotBlank()) {
                        Text(
                            text = stringResource(
                                UiRes.string.orders_route_duration,
                                order.tripDuration,
                            ),
                            color = AspanTheme.colors.secondaryText,
                            style = AspanTheme.typography.body,
                        )
                    }
                }
            }
        }
    }
}
