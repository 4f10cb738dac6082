package ru.meltara.feature.orders.active

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.aspan.ui.UiRes
import com.aspan.ui.components.bottomsheet.AspanModalBottomSheet
import com.aspan.ui.components.text.Text
import com.aspan.ui.active_order_arrived
import com.aspan.ui.active_order_complete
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
import com.aspan.ui.order.rememberNowEpochMs
import com.aspan.ui.theme.AspanTheme
import kotlin.math.abs

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.PickupEtaPresets

@Composable
internal fun PickupEtaChangeSheet(
  visible: Boolean,
  selectedEpochMs: Long,
  loading: Boolean,
  onSelect: (minutes: Int) -> Unit,
  onDismiss: () -> Unit,
) {
  val nowEpochMs = rememberNowEpochMs(selectedEpochMs)
  val selectedMinutes = nearestPickupEtaPreset(pickupEtaEpochMs = selectedEpochMs, nowEpochMs = nowEpochMs)
  // The scrim cannot dismiss the sheet while a change is loading.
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
      // Taps are dropped while loading as well as disabled on the chips, because a tap can land
      // before recomposition disables them. Keying on loading rebuilds the lambda so it reads the
      // current value.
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

@Composable
internal fun pickupEtaOptionLabel(minutes: Int): String =
  if (minutes == 0) {
    stringResource(UiRes.string.active_order_pickup_eta_now)
  } else {
    stringResource(UiRes.string.active_order_pickup_eta_approx_minutes, minutes)
  }

/**
 * Snaps the remaining time to the closest preset so one chip shows as selected. For example, 7
 * minutes left with presets 5 and 10 picks 5 (distance 2 against 3). On a tie, minBy keeps the
 * earlier preset, and an empty preset list would throw NoSuchElementException.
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
    // 0 is the value pickupEtaOptionLabel shows as "now", so this selects that chip.
    DriverPickupEtaDisplay.Now -> 0
    // An expired or missing ETA selects no chip.
    DriverPickupEtaDisplay.Expired, null -> null
  }

/**
 * Accepted still shows a label, but the button stays disabled in that status, as it does in
 * terminal statuses and while an action runs.
 */
internal fun primaryActionEnabled(order: ActiveOrder, acting: Boolean): Boolean =
  !acting &&
    order.status != OrderStatus.Completed &&
    order.status != OrderStatus.Canceled &&
    order.status != OrderStatus.Accepted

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

internal fun noShowButtonText(order: ActiveOrder): StringResource =
  when {
    // The recipient check comes first, so it wins over the Taxi branch. noShowConfirmMessage must
    // keep the same order so the two texts agree.
    DriverActiveOrderActions.canReportRecipientNoShow(order) -> UiRes.string.active_order_no_show_recipient
    order.type == OrderType.Taxi -> UiRes.string.active_order_no_show_customer
    else -> UiRes.string.active_order_no_show_sender
  }

internal fun noShowConfirmMessage(order: ActiveOrder): StringResource =
  when {
    DriverActiveOrderActions.canReportRecipientNoShow(order) -> UiRes.string.active_order_no_show_recipient_confirm
    order.type == OrderType.Taxi -> UiRes.string.active_order_no_show_customer_confirm
    else -> UiRes.string.active_order_no_show_sender_confirm
  }

/**
 * The confirm button reuses the trigger's label.
 */
internal fun noShowConfirmAction(order: ActiveOrder): StringResource =
  noShowButtonText(order)
