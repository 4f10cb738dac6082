package ru.meltara.feature.orders.active

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.jetbrains.compose.resources.stringResource

import com.aspan.ui.UiRes
import com.aspan.ui.active_order_partner_from
import com.aspan.ui.orders_destination
import com.aspan.ui.orders_pickup
import com.aspan.ui.address.AddressRouteCard
import com.aspan.ui.components.text.Text
import com.aspan.ui.job.OrderContactsSection
import com.aspan.ui.job.JobTimelineSection
import com.aspan.ui.job.toClientJobKind
import com.aspan.ui.job.toClientJobType
import com.aspan.ui.layout.parentScrollEnabled
import com.aspan.ui.order.JobTimelineAudience
import com.aspan.ui.order.OrderPriceText
import com.aspan.ui.order.OrderTypeBadge
import com.aspan.ui.order.formatJobDispatchAt
import com.aspan.ui.order.rememberNowEpochMs
import com.aspan.ui.theme.AspanTheme
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.feature.orders.toUi

// Scrollable body of the active order screen: map, pickup estimate, header, status,
// route, contacts and timeline.
@Composable
internal fun ActiveOrderBody(
    order: ActiveOrder,
    listState: LazyListState,
    contentPadding: PaddingValues,
    uiState: ActiveOrderUiState,
    viewModel: ActiveOrderViewModel,
) {
    // User scrolling of the list follows parentScrollEnabled(); when it is false, the list can
    // still be scrolled in code through listState.
    val parentScrollEnabled = parentScrollEnabled()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        userScrollEnabled = parentScrollEnabled,
    ) {
        // Fixed string keys let the LazyColumn keep each item's state and scroll position when the
        // conditional items below appear or disappear.
        item(key = "map") {
            OrderMapSlot(
                pickup = order.pickupPoint,
                dropoff = order.dropoffPoint,
                driverLocation = uiState.driverLocation,
                routeGeoJson = uiState.routeGeoJson,
            )
        }
        // The pickup estimate can only be set before the driver has picked up the customer.
        if (order.status == OrderStatus.Accepted || order.status == OrderStatus.Arriving) {
            item(key = "pickup-eta") {
                // Disabled while any order action or a pickup-estimate request is in progress, so
                // a second selection can't start before the first finishes.
                PickupEtaSection(
                    selectedEpochMs = order.pickupEtaEpochMs,
                    enabled = !uiState.acting && !uiState.settingPickupEta,
                    onSelect = viewModel::onPickupEtaSelected,
                    onRequestChange = viewModel::onRequestChangePickupEta,
                )
            }
        }
        // The notice needs route geometry as well; the approximate flag alone shows nothing.
        if (uiState.routeIsApproximate && uiState.routeGeoJson != null) {
            item(key = "route-approx") {
                routeApproxNotice()
            }
        }
        item(key = "header") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val ui = order.type.toUi()
                OrderTypeBadge(ui)
                OrderPriceText(price = order.price)
            }
        }
        // Only a positive timestamp shows the scheduled line, so 0 means "not scheduled".
        if (order.scheduledAtEpochMs > 0L) {
            item(key = "scheduled") {
                val nowMs = rememberNowEpochMs(order.scheduledAtEpochMs)
                Text(
                    text = formatJobDispatchAt(order.scheduledAtEpochMs, nowEpochMs = nowMs),
                    style = AspanTheme.typography.subtitle.copy(fontWeight = FontWeight.SemiBold),
                    color = AspanTheme.colors.primaryText,
                )
            }
        }
        item(key = "status") {
            Text(
                text = statusTitle(order),
                style = AspanTheme.typography.bodySmall,
                color = AspanTheme.colors.secondaryText,
            )
        }
        // A blank or whitespace-only partner name hides the row, so no label appears with nothing
        // after the colon.
        if (order.partnerName.isNotBlank()) {
            item(key = "partner") {
                Text(
                    text = "${stringResource(UiRes.string.active_order_partner_from)}: ${order.partnerName}",
                    style = AspanTheme.typography.caption,
                    color = AspanTheme.colors.secondaryText,
                )
            }
        }
        item(key = "route") {
            // Blank parts are dropped before joining. For example, "12 km" and "25 min" give "12
            // km · 25 min", and a blank duration gives just "12 km". If both are blank the result
            // is "", and extraContent becomes null.
            val tripMeta = listOfNotNull(
                order.tripDistance.takeIf { it.isNotBlank() },
                order.tripDuration.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            AddressRouteCard(
                pickupTitle = stringResource(UiRes.string.orders_pickup),
                pickupAddress = order.pickup,
                pickupComment = order.pickupComment,
                dropoffTitle = stringResource(UiRes.string.orders_destination),
                dropoffAddress = order.destination,
                dropoffComment = order.dropoffComment,
                modifier = Modifier.fillMaxWidth(),
                showConnector = true,
                extraContent = tripMeta.ifBlank { null }?.let { meta ->
                    {
                        Text(
                            text = meta,
                            style = AspanTheme.typography.caption,
                            color = AspanTheme.colors.secondaryText,
                        )
                    }
                },
            )
        }
        item(key = "contacts") {
            // The customer name is hidden for Delivery orders, but the phone and package details
            // are still passed.
            OrderContactsSection(
                orderType = order.type,
                customerPhone = order.customerPhone,
                packageDetails = order.packageDetails,
                customerName = order.customerName,
                showCustomer = order.type != OrderType.Delivery,
            )
        }
        // The timeline item is left out entirely when there are no events.
        if (uiState.timeline.isNotEmpty()) {
            item(key = "timeline") {
                JobTimelineSection(
                    events = uiState.timeline,
                    jobType = order.type.toClientJobType(),
                    audience = JobTimelineAudience.Driver,
                    cancelDetails = uiState.cancelDetails,
                    jobKind = order.type.toClientJobKind(),
                )
            }
        }
    }
}
