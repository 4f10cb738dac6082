/*
 * Draws the driver's screen for one active order and sends every tap back to the view model. The
 * screen collects `viewModel.state` and reads the loaded `ActiveOrder` out of its content state.
 * From that order's status and type it decides which actions `DriverActiveOrderActions` allows and
 * which labels to show. These drive a collapsing list with an action bar, a "more" sheet holding
 * reject, a completion dialog, a reason picker, a no-show dialog and a pickup ETA sheet. The list
 * body shows the map, the pickup estimate, the order details and the timeline. The only local
 * state is the `moreSheetOpen` flag, which is shared with the sheet content so that either side
 * can close the sheet.
 */
package ru.meltara.feature.orders.active

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource

import com.aspan.ui.UiRes
import com.aspan.ui.active_order_cancel
import com.aspan.ui.active_order_complete
import com.aspan.ui.active_order_complete_confirm_message
import com.aspan.ui.active_order_complete_confirm_title
import com.aspan.ui.active_order_no_show_confirm_title
import com.aspan.ui.active_order_title
import com.aspan.ui.yol_cancel_reason_other_hint
import com.aspan.ui.yol_cancel_reason_title
import com.aspan.ui.yol_job_more_actions
import com.aspan.ui.components.bottomsheet.AspanModalBottomSheet
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.components.dialog.AspanDialog
import com.aspan.ui.components.dialog.DialogType
import com.aspan.ui.components.dialog.ReasonPickerDialog
import com.aspan.ui.components.dialog.ReasonPickerOption
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.AnimatedContentStateBox
import com.aspan.ui.components.toolbar.TopBarCircleIconButton
import com.aspan.ui.icons.AspanIcons
import com.aspan.ui.layout.CollapsingListScreen
import com.aspan.ui.theme.AspanTheme

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.OrderStatus
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.State
import androidx.compose.runtime.setValue
import com.aspan.ui.active_order_reject
import com.aspan.ui.cancel
import com.aspan.ui.components.button.TertiaryButton
import com.aspan.ui.components.error.toErrorState
import com.aspan.ui.components.loading.ActiveOrderSkeleton
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.text.font.FontWeight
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
import ru.meltara.domain.model.OrderType
import ru.meltara.feature.orders.toUi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.aspan.ui.active_order_driver_location_unavailable
import com.aspan.ui.active_order_driver_locating
import com.aspan.ui.order_map_coordinates_unavailable
import ru.meltara.domain.model.GeoPoint
import ru.meltara.feature.orders.map.OrderMap
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.shadow
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.width
import com.aspan.ui.active_order_pickup_eta_prompt
import com.aspan.ui.active_order_pickup_eta_prompt_hint
import ru.meltara.domain.model.PickupEtaPresets
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.aspan.ui.active_order_arrived
import com.aspan.ui.active_order_complete_delivery
import com.aspan.ui.active_order_complete_trip
import com.aspan.ui.active_order_im_here
import com.aspan.ui.active_order_no_show_customer
import com.aspan.ui.active_order_no_show_customer_confirm
import com.aspan.ui.active_order_no_show_recipient
import com.aspan.ui.active_order_no_show_recipient_confirm
import com.aspan.ui.active_order_no_show_sender
import com.aspan.ui.active_order_no_show_sender_confirm
import com.aspan.ui.active_order_order_picked
import com.aspan.ui.active_order_package_picked
import com.aspan.ui.active_order_passenger_aboard
import com.aspan.ui.active_order_pickup_eta_approx_minutes
import com.aspan.ui.active_order_pickup_eta_change_title
import com.aspan.ui.active_order_pickup_eta_now
import com.aspan.ui.active_order_start_en_route
import com.aspan.ui.active_order_start_unknown
import com.aspan.ui.order.DriverPickupEtaDisplay
import com.aspan.ui.order.driverPickupEtaDisplay
import kotlin.math.abs
import org.jetbrains.compose.resources.StringResource

/**
 * Root composable of the screen. Everything it shows comes from `uiState`, and each button or
 * dialog callback is a method reference on `viewModel`, so the composable itself keeps no order
 * state.
 */
@Composable
fun ActiveOrderScreen(
    inputModel: ActiveOrderInputModel,
    viewModel: ActiveOrderViewModel,
) {
    // Delegated read of the collected state flow; each new emission recomposes the screen with the
    // latest `ActiveOrderUiState`.
    val uiState by viewModel.state.collectAsState()
    // Hands the view model's events flow, the input model and the current `closed` flag to the
    // event handler on every recomposition.
    ActiveOrderEventHandler(
        events = viewModel.events,
        inputModel = inputModel,
        closed = uiState.closed,
    )

    // Built again on each recomposition because the labels come from `stringResource`, which only
    // works inside composition. Each reason code gives its picker id through `toReasonId` and its
    // driver-facing text through `toDriverLabelRes`.
    val reasonOptions =
        viewModel.reasonOptions().map { code ->
            ReasonPickerOption(
                id = code.toReasonId(),
                label = stringResource(code.toDriverLabelRes()),
            )
        }

    // Null unless the screen state is `Content`. This value only gates and fills the no-show
    // confirmation dialog.
    val noShowOrder =
        (uiState.screenState as? ContentState.Content<ActiveOrder>)?.data
    // Same safe cast as above. While the state is loading, empty, offline or an error, this is
    // null, so the bottom bar, the reject action and the ETA sheet all stay hidden.
    val activeOrder =
        (uiState.screenState as? ContentState.Content<ActiveOrder>)?.data
    // One flag drives both the toolbar "more" button and the sheet's visibility, so the reject
    // entry exists only while `canReject` holds for a loaded order.
    val showRejectAction = activeOrder != null && DriverActiveOrderActions.canReject(activeOrder)
    // Remembered so the flag survives recomposition. The same `MutableState` is passed into the
    // sheet content, which clears it when the driver rejects or taps cancel.
    val moreSheetOpen = remember { mutableStateOf(false) }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // When `showRejectAction` is false, `trailingActions` is null. When no order is loaded,
        // `bottomBar` is null.
        CollapsingListScreen(
            title = stringResource(UiRes.string.active_order_title),
            modifier = Modifier.fillMaxSize(),
            onBack = inputModel.coordinator::onBack,
            trailingActions =
                if (showRejectAction) {
                    {
                        // Disabled while an action is running, so the sheet cannot be opened
                        // mid-request.
                        TopBarCircleIconButton(
                            icon = AspanIcons.more,
                            contentDescription = stringResource(UiRes.string.yol_job_more_actions),
                            onClick = { moreSheetOpen.value = true },
                            enabled = !uiState.acting,
                        )
                    }
                } else {
                    null
                },
            bottomBar =
                activeOrder?.let { order ->
                    {
                        // Every button here takes `enabled`/`loading` from the single
                        // `uiState.acting` flag. While any request is in flight, all of them show
                        // loading at once.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
                        ) {
                            // Shown when either the pickup-side or the recipient-side no-show can
                            // be reported. `noShowButtonText` then picks which party the label
                            // names.
                            if (
                                DriverActiveOrderActions.canReportPickupNoShow(order) ||
                                DriverActiveOrderActions.canReportRecipientNoShow(order)
                            ) {
                                SecondaryButton(
                                    text = stringResource(noShowButtonText(order)),
                                    onClick = viewModel::onRequestNoShow,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !uiState.acting,
                                    loading = uiState.acting,
                                    onUnavailable = viewModel::onUnavailable,
                                )
                            }
                            // Cancel is hidden whenever reject is allowed, because reject is
                            // offered through the "more" sheet instead. For example, if
                            // `canReject` is true, the bar has no cancel button even when
                            // `canCancel` is also true.
                            if (
                                DriverActiveOrderActions.canCancel(order) &&
                                !DriverActiveOrderActions.canReject(order)
                            ) {
                                SecondaryButton(
                                    text = stringResource(UiRes.string.active_order_cancel),
                                    onClick = viewModel::onRequestCancel,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !uiState.acting,
                                    loading = uiState.acting,
                                    onUnavailable = viewModel::onUnavailable,
                                )
                            }
                            // There is no primary button in `Accepted`. `primaryActionEnabled`
                            // would also return false for that status, so the button could never
                            // be tapped there anyway.
                            if (order.status != OrderStatus.Accepted) {
                                PrimaryButton(
                                    text = primaryActionText(order),
                                    onClick = viewModel::onPrimaryAction,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = primaryActionEnabled(order, uiState.acting),
                                    loading = uiState.acting,
                                    onUnavailable = viewModel::onUnavailable,
                                )
                            }
                        }
                    }
                },
            content = { listState, contentPadding ->
                AnimatedContentStateBox(
                    state = uiState.screenState,
                    modifier = Modifier.fillMaxSize(),
                ) { displayState ->
                    ActiveOrderScreenSection(
                        contentPadding = contentPadding,
                        listState = listState,
                        viewModel = viewModel,
                        uiState = uiState,
                        displayState = displayState,
                    )
                }
            },
        )

        // Visibility needs both the flag and `showRejectAction`. If reject stops being allowed
        // while the sheet is open, the sheet hides, but the flag is left as it was, and the sheet
        // shows again if reject becomes allowed.
        AspanModalBottomSheet(
            visible = moreSheetOpen.value && showRejectAction,
            onDismiss = { moreSheetOpen.value = false },
        ) {
            moreSheetContent(
                viewModel = viewModel,
                uiState = uiState,
                moreSheetOpen = moreSheetOpen,
            )
        }

        // Completion needs an explicit confirmation, shown while `uiState.confirmComplete` is
        // true. Confirm and dismiss each go to their own view model method.
        AspanDialog(
            visible = uiState.confirmComplete,
            title = stringResource(UiRes.string.active_order_complete_confirm_title),
            message = stringResource(UiRes.string.active_order_complete_confirm_message),
            onDismiss = viewModel::onDismissCompleteConfirm,
            onConfirm = viewModel::onConfirmComplete,
            type = DialogType.Warning,
            confirmText = stringResource(UiRes.string.active_order_complete),
            loading = uiState.acting,
        )

        // One picker serves both the reject flow and the cancel flow. The selected reason, the
        // free-text note, whether the note is shown and its error all live in `uiState`. The error
        // is a string resource, resolved here only when it is non-null.
        ReasonPickerDialog(
            visible =
                uiState.actionFlow == DriverActionFlow.RejectReason ||
                    uiState.actionFlow == DriverActionFlow.CancelReason,
            title = stringResource(UiRes.string.yol_cancel_reason_title),
            reasons = reasonOptions,
            selectedReasonId = uiState.selectedReasonId,
            otherReasonNote = uiState.otherReasonText,
            showOtherNote = uiState.otherNoteVisible,
            otherNotePlaceholder = stringResource(UiRes.string.yol_cancel_reason_other_hint),
            fieldError = uiState.otherReasonError?.let { stringResource(it) },
            loading = uiState.acting,
            onReasonSelected = viewModel::onReasonSelected,
            onOtherNoteChanged = viewModel::onOtherReasonChanged,
            onSubmit = viewModel::onSubmitReason,
            onDismiss = viewModel::onDismissActionFlow,
        )

        // Visible only in the `ConfirmNoShow` flow with a loaded order. The empty-string fallbacks
        // for message and confirm text apply only when `noShowOrder` is null, and then the dialog
        // is already hidden.
        AspanDialog(
            visible =
                uiState.actionFlow == DriverActionFlow.ConfirmNoShow &&
                    noShowOrder != null,
            title = stringResource(UiRes.string.active_order_no_show_confirm_title),
            message = noShowOrder?.let { stringResource(noShowConfirmMessage(it)) } ?: "",
            onDismiss = viewModel::onDismissActionFlow,
            onConfirm = viewModel::onConfirmNoShow,
            type = DialogType.Warning,
            confirmText = noShowOrder?.let { stringResource(noShowConfirmAction(it)) } ?: "",
            loading = uiState.acting,
        )

        // Shown only in the `ChangePickupEta` flow with a loaded order. `0L` is passed when no
        // order is loaded, and the sheet is invisible in that case. Its loading state follows
        // `settingPickupEta`, not `acting`.
        PickupEtaChangeSheet(
            visible =
                uiState.actionFlow == DriverActionFlow.ChangePickupEta &&
                    activeOrder != null,
            selectedEpochMs = activeOrder?.pickupEtaEpochMs ?: 0L,
            loading = uiState.settingPickupEta,
            onSelect = viewModel::onPickupEtaSelected,
            onDismiss = viewModel::onDismissActionFlow,
        )
    }
}

/**
 * Wraps the plain `uiState` in `rememberUpdatedState`, so `ActiveOrderContent` receives a `State`
 * whose `value` is always the latest state passed in here.
 */
@Composable
private fun ActiveOrderScreenSection(
    contentPadding: PaddingValues,
    listState: LazyListState,
    viewModel: ActiveOrderViewModel,
    uiState: ActiveOrderUiState,
    displayState: ContentState<ActiveOrder>,
) = ActiveOrderContent(contentPadding, listState, viewModel, rememberUpdatedState(uiState), displayState)

/**
 * An extension on `ColumnScope`, so it can only be called inside a column-scoped lambda such as
 * the sheet content above. Like the section wrapper, it turns `uiState` into an updated `State`
 * before calling `ActiveOrderSheetContent`.
 */
@Composable
private fun ColumnScope.moreSheetContent(
    viewModel: ActiveOrderViewModel,
    uiState: ActiveOrderUiState,
    moreSheetOpen: MutableState<Boolean>,
) = ActiveOrderSheetContent(viewModel, rememberUpdatedState(uiState), moreSheetOpen)

/**
 * Chooses what to draw for each `ContentState`. It reads `uiState.value` only in the `Content`
 * branch, where the order body needs the map, timeline and acting flags.
 */
@Composable
internal fun ActiveOrderContent(
    contentPadding: PaddingValues,
    listState: LazyListState,
    viewModel: ActiveOrderViewModel,
    uiState: State<ActiveOrderUiState>,
    displayState: ContentState<ActiveOrder>,
) {
    when (displayState) {
        ContentState.Loading ->
            ActiveOrderLoading(contentPadding)

        is ContentState.Error -> Box(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Retry goes straight to viewModel.refresh.
            displayState.toErrorState(onRetry = viewModel::refresh)
        }

        is ContentState.Content -> ActiveOrderBody(
            order = displayState.data,
            listState = listState,
            contentPadding = contentPadding,
            uiState = uiState.value,
            viewModel = viewModel,
        )

        // Пустое и офлайн-состояния показывают тот же скелетон, что и загрузка.
        ContentState.Empty, ContentState.Offline ->
            ActiveOrderLoading(contentPadding)
    }
}

/**
 * Содержимое нижнего листа: отказ от заказа и закрытие листа.
 */
@Composable
internal fun ColumnScope.ActiveOrderSheetContent(
    viewModel: ActiveOrderViewModel,
    uiState: State<ActiveOrderUiState>,
    moreOpen: MutableState<Boolean>,
) {
    // A local delegated var over the shared `MutableState`. Assigning `false` here hides the sheet
    // in `ActiveOrderScreen`, which reads the same state object.
    var moreOpen by moreOpen
    Column(
        modifier = Modifier.fillMaxWidth(),
        // Кнопки в полную ширину: вторичная сверху, третичная снизу.
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Clears the sheet flag before calling `onRequestReject`, all in the same click. Disabled
        // while `acting` is true, read from the updated state.
        SecondaryButton(
            text = stringResource(UiRes.string.active_order_reject),
            onClick = {
                moreOpen = false
                viewModel.onRequestReject()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !uiState.value.acting,
        )
        // Only closes the sheet and never calls the view model. It has no `enabled` argument, so
        // it stays usable while an action runs.
        TertiaryButton(
            text = stringResource(UiRes.string.cancel),
            onClick = { moreOpen = false },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Used for loading, empty and offline states. It is padded by the list's content padding, like the
 * error and content branches.
 */
@Composable
private fun ActiveOrderLoading(contentPadding: PaddingValues) {
    ActiveOrderSkeleton(modifier = Modifier.padding(contentPadding))
}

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
    // User scrolling of this list is allowed only when `parentScrollEnabled()` returns true.
    val parentScrollEnabled = parentScrollEnabled()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
        userScrollEnabled = parentScrollEnabled,
    ) {
        // Each item has a fixed string key, so the lazy list keeps item identity when the
        // conditional items (pickup ETA, route notice, schedule, partner, timeline) appear or
        // disappear.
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
            // The section is disabled while a general action runs or while a pickup ETA is being
            // saved, so a second ETA cannot be sent mid-request.
            item(key = "pickup-eta") {
                PickupEtaSection(
                    selectedEpochMs = order.pickupEtaEpochMs,
                    enabled = !uiState.acting && !uiState.settingPickupEta,
                    onSelect = viewModel::onPickupEtaSelected,
                    onRequestChange = viewModel::onRequestChangePickupEta,
                )
            }
        }
        // The approximate-route notice only makes sense when a route is drawn, so a null
        // `routeGeoJson` suppresses it even if `routeIsApproximate` is true.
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
                OrderTypeBadge(order.type.toUi())
                OrderPriceText(price = order.price)
            }
        }
        // A `scheduledAtEpochMs` of zero or below is treated as "not scheduled", and the row is
        // left out.
        if (order.scheduledAtEpochMs > 0L) {
            item(key = "scheduled") {
                // The "now" value passed to the dispatch-time formatter comes from
                // `rememberNowEpochMs`, keyed on the scheduled time.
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
        // `isNotBlank` also skips names made only of whitespace. Otherwise the line reads as the
        // localized prefix, a colon and a space, then the name.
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
            // Joins the non-blank distance and duration with " · ". For example, "12 km" and "20
            // min" give "12 km · 20 min", "12 km" and "" give "12 km", and both blank give "",
            // which `ifBlank` turns into null so the card gets no extra content.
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
            // The customer block is hidden for `Delivery` orders and shown for every other type.
            // Phone and package details are always passed through.
            OrderContactsSection(
                orderType = order.type,
                customerPhone = order.customerPhone,
                packageDetails = order.packageDetails,
                customerName = order.customerName,
                showCustomer = order.type != OrderType.Delivery,
            )
        }
        // The timeline item is left out entirely when there are no events, rather than drawing an
        // empty section.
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

// Order map slot: a placeholder when no points are known,
// otherwise the map plus a driver location status chip while locating or unavailable.
@Composable
internal fun OrderMapSlot(
    pickup: GeoPoint?,
    dropoff: GeoPoint?,
    driverLocation: DriverLocationUiState,
    routeGeoJson: String?,
) {
    // The fixed 220 dp placeholder appears only when both points are missing. With just one point
    // known, the map is still drawn and the other is passed as null.
    if (pickup == null && dropoff == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(AspanTheme.radius.md))
                .background(AspanTheme.colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(UiRes.string.order_map_coordinates_unavailable),
                style = AspanTheme.typography.body,
                color = AspanTheme.colors.secondaryText,
            )
        }
    } else {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AspanTheme.radius.md)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The driver's marker comes from `driverLocation.pointOrNull`. The route is drawn from
            // the raw GeoJSON string, which may be null.
            OrderMap(
                pickup = pickup,
                dropoff = dropoff,
                executor = driverLocation.pointOrNull,
                routeGeoJson = routeGeoJson,
            )
            // A status chip overlays the bottom centre of the map only while locating (with a
            // spinner) or when the location is unavailable. `Unknown` and `Ready` show nothing
            // over the map.
            when (driverLocation) {
                DriverLocationUiState.Unknown,
                is DriverLocationUiState.Ready,
                -> Unit

                DriverLocationUiState.Locating -> {
                    DriverLocationStatusChip(
                        text = stringResource(UiRes.string.active_order_driver_locating),
                        showProgress = true,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(AspanTheme.spacing.sm),
                    )
                }

                DriverLocationUiState.Unavailable -> {
                    DriverLocationStatusChip(
                        text = stringResource(UiRes.string.active_order_driver_location_unavailable),
                        showProgress = false,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(AspanTheme.spacing.sm),
                    )
                }
            }
        }
    }
}

/**
 * A pill-shaped caption for the map overlay. `shadow` comes before `clip` so the shadow follows
 * the rounded shape, and the padding is applied after `background`, so it sits inside the coloured
 * area.
 */
@Composable
internal fun DriverLocationStatusChip(
    text: String,
    showProgress: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = AspanTheme.colors
    val radius = AspanTheme.radius
    val shape = RoundedCornerShape(radius.lg)

    Row(
        modifier =
            modifier
                .shadow(2.dp, shape)
                .clip(shape)
                .background(colors.surface)
                .padding(
                    horizontal = AspanTheme.spacing.md,
                    vertical = AspanTheme.spacing.sm,
                ),
        horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16 dp spinner is drawn only when `showProgress` is true. Otherwise the row holds
        // just the text.
        if (showProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = colors.primaryText,
                strokeWidth = 2.dp,
            )
        }

        Text(
            text = text,
            color = colors.primaryText,
            style = AspanTheme.typography.caption,
        )
    }
}

// Shows the chosen pickup time once one is set, otherwise the prompt to pick one.
@Composable
internal fun PickupEtaSection(
    selectedEpochMs: Long,
    enabled: Boolean,
    onSelect: (minutes: Int) -> Unit,
    onRequestChange: () -> Unit,
) {
    // A positive epoch value means an ETA has been chosen, and the compact state offers to change
    // it. Zero or a negative value shows the prompt, where picking a chip calls `onSelect`
    // directly.
    if (selectedEpochMs > 0) {
        PickupEtaCompactState(
            selectedEpochMs = selectedEpochMs,
            enabled = enabled,
            onClick = onRequestChange,
        )
    } else {
        PickupEtaPromptState(
            enabled = enabled,
            onSelect = onSelect,
        )
    }
}

// Branded, bordered card asking for a pickup ETA: a title with a hint next to an accent bar,
// followed by the ETA chips with nothing selected yet.
@Composable
internal fun PickupEtaPromptState(
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    // The card uses the brand colour at 8% alpha for its fill and at 40% alpha for its 1.5 dp
    // border, so the prompt stands out from the neutral list items.
    val colors = AspanTheme.colors
    val shape = RoundedCornerShape(AspanTheme.radius.lg)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(colors.brand.copy(alpha = 0.08f))
            .border(1.5.dp, colors.brand.copy(alpha = 0.4f), shape)
            .padding(AspanTheme.spacing.md),
        verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(AspanTheme.spacing.sm),
            verticalAlignment = Alignment.Top,
        ) {
            // The accent bar is 3 dp wide and 22 dp tall, nudged down 3 dp to line up with the
            // title text beside it.
            Box(
                modifier = Modifier
                    .padding(top = 3.dp)
                    .width(3.dp)
                    .height(22.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(colors.brand),
            )
            Column(verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.xs)) {
                Text(
                    text = stringResource(UiRes.string.active_order_pickup_eta_prompt),
                    style = AspanTheme.typography.title.copy(fontWeight = FontWeight.SemiBold),
                    color = colors.primaryText,
                )
                Text(
                    text = stringResource(UiRes.string.active_order_pickup_eta_prompt_hint),
                    style = AspanTheme.typography.bodySmall,
                    color = colors.secondaryText,
                )
            }
        }

        // `selectedMinutes` is null, so no chip is highlighted in the prompt. The first tap sets
        // the ETA through `onSelect`.
        PickupEtaChips(
            options = PickupEtaPresets.minutes.map { it to pickupEtaOptionLabel(it) },
            enabled = enabled,
            selectedMinutes = null,
            onSelect = onSelect,
        )
    }
}

/**
 * Lays out one chip per preset plus a reset button in a single row. Each slot has weight 1, so
 * with N presets every element gets 1/(N+1) of the width. A tap does nothing when disabled.
 * Otherwise it plays a long-press haptic and calls `onSelect` with the preset's minutes, or with
 * null from reset.
 */
@Composable
private fun PickupEtaChips(
    enabled: Boolean,
    selectedMinutes: Int?,
    onSelect: (Int?) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    val spacing = AspanTheme.spacing.sm
    val textStyle = AspanTheme.typography.subtitle.copy(fontWeight = FontWeight.SemiBold)
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()

    // Labels are resolved in composition, one per preset
    val options =
        PickupEtaPresets.minutes.map { minutes -> minutes to pickupEtaOptionLabel(minutes) }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // chips
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                ) {
                    // A chip is highlighted only when its minutes equal `selectedMinutes`. With
                    // null, as in the prompt, none is.
                    options.forEach { (minutes, label) ->
                        Box(modifier = Modifier.weight(1f)) {
                            // The click handler checks `enabled` again before the haptic and the
                            // callback, so the guard does not depend on the chip ignoring clicks
                            // on its own.
                            AspanChip(
                                text = label,
                                selected = selectedMinutes == minutes,
                                enabled = enabled,
                                selectedContainerColor = AspanTheme.colors.primaryContainer,
                                selectedContentColor = AspanTheme.colors.onSurface,
                                unselectedContainerColor = AspanTheme.colors.surface,
                                unselectedContentColor = AspanTheme.colors.onSurface,
                                disabledContentColor = AspanTheme.colors.disabled,
                                textStyle = textStyle,
                                onClick = {
                                    if (!enabled) return@AspanChip
                                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                    onSelect(minutes)
                                },
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .semantics {
                                            contentDescription = "ЗАП через $label минут"
                                        },
                            )
                        }
                    }

                    // Кнопка «Сбросить» (снимает ЗАП)
                    Box(modifier = Modifier.weight(1f)) {
                        // Reset calls `onSelect(null)`, the one path here that passes no minutes.
                        AspanSecondaryButton(
                            text = "Сбросить",
                            enabled = enabled,
                            textStyle = textStyle,
                            onClick = {
                                if (!enabled) return@AspanSecondaryButton
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onSelect(null)
                            },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .semantics {
                                        contentDescription = "ЗАП через сбросить отмена"
                                    },
                        )
                    }
                }

    }
}

/**
 * A bottom sheet for changing an existing ETA. It highlights the preset nearest to the current
 * estimate. While `loading`, the scrim does not dismiss it and chip taps are dropped.
 */
@Composable
internal fun PickupEtaChangeSheet(
  visible: Boolean,
  selectedEpochMs: Long,
  loading: Boolean,
  onSelect: (minutes: Int) -> Unit,
  onDismiss: () -> Unit,
) {
  // The current time is taken from `rememberNowEpochMs`, keyed on the selected ETA. That value
  // feeds the remaining-minutes calculation for the highlight.
  val nowEpochMs = rememberNowEpochMs(selectedEpochMs)
  // Null when the estimate has expired or cannot be shown, so no chip is highlighted in that case.
  val selectedMinutes = nearestPickupEtaPreset(pickupEtaEpochMs = selectedEpochMs, nowEpochMs = nowEpochMs)
  AspanModalBottomSheet(
    visible = visible,
    dismissOnScrim = !loading,
    onDismiss = onDismiss,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(AspanTheme.spacing.md),
    ) {
      Text(
        text = stringResource(UiRes.string.active_order_pickup_eta_change_title),
        style = AspanTheme.typography.title,
        color = AspanTheme.colors.primaryText,
      )
      // Remembered with `loading` and `onSelect` as keys, so a new lambda is built whenever either
      // changes and the `loading` check never uses an old value.
      val onPick = remember(loading, onSelect) {
        { minutes: Int ->
          if (!loading) {
            onSelect(minutes)
          }
        }
      }
      PickupEtaChips(
        options = PickupEtaPresets.minutes.map { it to pickupEtaOptionLabel(it) },
        enabled = !loading,
        selectedMinutes = selectedMinutes,
        onSelect = onPick,
      )
    }
  }
}

/**
 * Zero minutes gets the "now" label. Any other value uses the approximate-minutes string with the
 * number as its argument, so 10 fills that string with 10.
 */
@Composable
internal fun pickupEtaOptionLabel(minutes: Int): String =
  if (minutes == 0) {
    stringResource(UiRes.string.active_order_pickup_eta_now)
  } else {
    stringResource(UiRes.string.active_order_pickup_eta_approx_minutes, minutes)
  }

/**
 * Maps the current ETA onto a preset. For `Remaining`, `minBy` picks the preset with the smallest
 * absolute difference and keeps the first one on ties. For example, with presets such as 0, 5 and
 * 10, 7 minutes left gives 5 (|5−7| = 2 against |10−7| = 3), and with presets 0 and 10, 5 minutes
 * left ties and gives 0. `minBy` throws if the preset list is empty.
 */
private fun nearestPickupEtaPreset(
  pickupEtaEpochMs: Long,
  nowEpochMs: Long,
): Int? =
  when (val display = driverPickupEtaDisplay(pickupEtaEpochMs, nowEpochMs)) {
    is DriverPickupEtaDisplay.Remaining ->
      PickupEtaPresets.minutes.minBy { minutes ->
        abs(minutes - display.minutes)
      }
    // `Now` maps to the 0-minute preset. `Expired` and a null display map to null, which leaves
    // every chip unhighlighted.
    DriverPickupEtaDisplay.Now -> 0
    DriverPickupEtaDisplay.Expired, null -> null
  }

/**
 * False while any action runs. It is also false for `Completed`, `Canceled` and `Accepted`; every
 * other status allows the primary action.
 */
internal fun primaryActionEnabled(order: ActiveOrder, acting: Boolean): Boolean =
  !acting &&
    order.status != OrderStatus.Completed &&
    order.status != OrderStatus.Canceled &&
    order.status != OrderStatus.Accepted

/**
 * Gives the label of the next step for each status. Only `Arrived` depends on the order type. Any
 * status not listed, such as `Completed` or `Canceled`, falls back to the generic "complete" text.
 */
@Composable
internal fun primaryActionText(order: ActiveOrder): String =
  when (order.status) {
    OrderStatus.Accepted -> stringResource(UiRes.string.active_order_start_en_route)
    OrderStatus.Arriving -> stringResource(UiRes.string.active_order_im_here)
    OrderStatus.Arrived -> {
      when (order.type) {
        OrderType.Taxi -> stringResource(UiRes.string.active_order_passenger_aboard)
        OrderType.Package -> stringResource(UiRes.string.active_order_package_picked)
        OrderType.Delivery -> stringResource(UiRes.string.active_order_order_picked)
        OrderType.Unspecified -> stringResource(UiRes.string.active_order_start_unknown)
      }
    }
    OrderStatus.InProgress -> stringResource(UiRes.string.active_order_arrived)
    OrderStatus.ArrivedAtDestination -> stringResource(UiRes.string.active_order_complete_trip)
    OrderStatus.AwaitingRecipient -> stringResource(UiRes.string.active_order_complete_delivery)
    else -> stringResource(UiRes.string.active_order_complete)
  }

/**
 * The recipient check comes first, so when both no-show kinds are allowed the label names the
 * recipient. Otherwise `Taxi` names the customer and every other type names the sender.
 */
internal fun noShowButtonText(order: ActiveOrder): StringResource =
  when {
    DriverActiveOrderActions.canReportRecipientNoShow(order) -> UiRes.string.active_order_no_show_recipient
    order.type == OrderType.Taxi -> UiRes.string.active_order_no_show_customer
    else -> UiRes.string.active_order_no_show_sender
  }

/**
 * Uses the same branch order as `noShowButtonText`, so the confirmation message always names the
 * same party as the button that opened it.
 */
internal fun noShowConfirmMessage(order: ActiveOrder): StringResource =
  when {
    DriverActiveOrderActions.canReportRecipientNoShow(order) -> UiRes.string.active_order_no_show_recipient_confirm
    order.type == OrderType.Taxi -> UiRes.string.active_order_no_show_customer_confirm
    else -> UiRes.string.active_order_no_show_sender_confirm
  }

/**
 * The dialog's confirm button reuses the bottom-bar label, so both read the same for a given
 * order.
 */
internal fun noShowConfirmAction(order: ActiveOrder): StringResource =
  noShowButtonText(order)
