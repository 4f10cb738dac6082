/*
 * Draws the driver's pickup-time controls for an active order: a set of minute-option chips and a
 * compact row that says what the client currently sees. PickupEtaChips measures every label to
 * choose between one row and rows of two, then draws each option through PickupEtaChip, which maps
 * the selected and enabled flags to colours. PickupEtaCompactState turns the chosen epoch time and
 * the current time into a display state, then picks the label text and the warning tint from it.
 * No selection state is held here; the caller supplies the selected value and receives taps
 * through callbacks.
 */
package ru.meltara.feature.orders.active

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.aspan.ui.UiRes
import com.aspan.ui.active_order_pickup_eta_change
import com.aspan.ui.active_order_pickup_eta_client_sees
import com.aspan.ui.active_order_pickup_eta_client_sees_now
import com.aspan.ui.active_order_pickup_eta_expired
import com.aspan.ui.components.text.Text
import com.aspan.ui.order.DriverPickupEtaDisplay
import com.aspan.ui.order.driverPickupEtaDisplay
import com.aspan.ui.order.rememberNowEpochMs
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource

// Lays out the pickup time chips: one row when they all fit the available width,
// otherwise two per row.
@Composable
internal fun PickupEtaChips(
    options: List<Pair<Int, String>>,
    selectedMinutes: Int?,
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // The same spacing sets the gap between chips and rows and, doubled, the padding added to each
    // label width in the fit test.
    val spacing = com.aspan.ui.theme.AspanTheme.spacing.xs
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelLarge
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val spacingPx = with(density) { spacing.toPx() }
        val horizontalPaddingPx = with(density) { (spacing * 2).toPx() }
        // Each label is measured unwrapped on one line in labelLarge. Every chip gets an equal
        // weight, so the widest label sets the width used for all of them. An empty list gives 0.
        val maxLabelWidthPx = options.maxOfOrNull { (_, label) -> textMeasurer.measure(AnnotatedString(label), style = labelStyle, softWrap = false, maxLines = 1).size.width } ?: 0
        val chipWidthPx = maxLabelWidthPx + horizontalPaddingPx
        // Example: three options with the widest label at 80px and spacing at 8px give a padding
        // of 16px and a chip of 96px. The total is 3*96 + 8*2 = 304, so they share one row only if
        // maxWidth is at least 304. The isEmpty check short-circuits, so an empty list never
        // reaches the size-1 term.
        val fitsSingleRow = options.isEmpty() || chipWidthPx * options.size + spacingPx * (options.size - 1) <= constraints.maxWidth.toFloat()
        // With an odd count, chunked(2) leaves the last option alone in its row, where weight(1f)
        // stretches it across the full width.
        val rows = if (fitsSingleRow) listOf(options) else options.chunked(2)
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(spacing),
        ) {
            rows.forEach { rowOptions ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowOptions.forEach { (minutes, label) ->
                        val selected = selectedMinutes != null && selectedMinutes == minutes
                        // weight(1f) gives every chip in a row an equal share of the width. The
                        // semantics modifier exposes the selected state to accessibility services.
                        PickupEtaChip(
                            text = label,
                            selected = selected,
                            enabled = enabled,
                            // Haptic tick, then report the chosen minutes
                            onClick = {
                                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                                onSelect(minutes)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .semantics { this.selected = selected },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A small selectable chip.
 *
 * [selected] fills the chip with the brand colour; an unselected chip gets a light
 * brand tint and outline, dimmed further when it is not [enabled].
 */
@Composable
internal fun PickupEtaChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AspanTheme.colors
    val shape = RoundedCornerShape(AspanTheme.radius.xl)
    // Selected is checked first, so a chip that is both selected and disabled still shows the full
    // brand fill and onBrand text.
    val background = when {
        selected -> colors.brand
        !enabled -> colors.brand.copy(alpha = 0.08f)
        else -> colors.brand.copy(alpha = 0.18f)
    }
    val content = when {
        selected -> colors.onBrand
        !enabled -> colors.tertiaryText
        else -> colors.primaryText
    }
    val border = when {
        selected -> Color.Transparent
        !enabled -> colors.brand.copy(alpha = 0.3f)
        else -> colors.brand.copy(alpha = 0.65f)
    }
    // The clip comes before background, border and clickable, so the fill and ripple follow the
    // rounded shape. The padding comes last, so the padding area is part of the tap target.
    Text(
        text = text,
        modifier = modifier
            .clip(shape)
            .background(background)
            .border(1.5.dp, border, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = AspanTheme.spacing.sm, vertical = AspanTheme.spacing.sm + 2.dp),
        style = AspanTheme.typography.subtitle.copy(
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        ),
        color = content,
    )
}

/**
 * The compact driver-ETA row: one tappable row telling what the client now sees,
 * with a "change" action. Once the selected moment has passed (or no ETA can be
 * shown) the row is tinted with the warning colour. Tapping gives a haptic tick
 * and calls [onClick].
 */
@Composable
internal fun PickupEtaCompactState(
    selectedEpochMs: Long,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    // The current time comes from rememberNowEpochMs, which is given the selected moment. The
    // display is worked out again from both values on each recomposition.
    val nowEpochMs = rememberNowEpochMs(selectedEpochMs)
    val display = driverPickupEtaDisplay(selectedEpochMs, nowEpochMs)
    // A null display counts as expired, so it gets the warning tint as well as the expired text.
    val expired = display == DriverPickupEtaDisplay.Expired || display == null
    // The when covers every display case plus null. A Remaining state passes its minutes into the
    // formatted string.
    val label = when (display) {
        is DriverPickupEtaDisplay.Remaining ->
            stringResource(UiRes.string.active_order_pickup_eta_client_sees, display.minutes)
        DriverPickupEtaDisplay.Now -> stringResource(UiRes.string.active_order_pickup_eta_client_sees_now)
        DriverPickupEtaDisplay.Expired, null -> stringResource(UiRes.string.active_order_pickup_eta_expired)
    }
    val colors = AspanTheme.colors
    val shape = RoundedCornerShape(AspanTheme.radius.md)
    // An expired row swaps the surface and border colours for faint warning tints. Otherwise it
    // uses the normal surface look.
    val background = if (expired) colors.warning.copy(alpha = 0.12f) else colors.surface
    val border = if (expired) colors.warning.copy(alpha = 0.45f) else colors.border
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(background)
            .border(1.dp, border, shape)
            .clickable(enabled = enabled, role = Role.Button) {
                haptic.performHapticFeedback(HapticFeedbackType.SegmentTick)
                onClick()
            }
            .padding(horizontal = AspanTheme.spacing.md, vertical = AspanTheme.spacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the label take the remaining width, which keeps the change action pinned
        // to the end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = AspanTheme.typography.subtitle,
            color = if (expired) colors.warning else colors.primaryText,
        )
        Text(
            text = stringResource(UiRes.string.active_order_pickup_eta_change),
            style = AspanTheme.typography.bodySmall,
            color = when {
                // Disabled is checked before expired, so a disabled expired row shows the action
                // in tertiary grey rather than the warning colour.
                !enabled -> colors.tertiaryText
                expired -> colors.warning
                else -> colors.brand
            },
        )
    }
}
