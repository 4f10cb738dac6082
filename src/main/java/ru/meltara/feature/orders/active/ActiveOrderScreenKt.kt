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
    val spacing = com.aspan.ui.theme.AspanTheme.spacing.xs
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = MaterialTheme.typography.labelLarge
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val spacingPx = with(density) { spacing.toPx() }
        // Chip padding is taken as twice the spacing token.
        val horizontalPaddingPx = with(density) { (spacing * 2).toPx() }
        // Measured unwrapped on one line so the width is the label's full natural width; no
        // options gives 0.
        val maxLabelWidthPx = options.maxOfOrNull { (_, label) -> textMeasurer.measure(AnnotatedString(label), style = labelStyle, softWrap = false, maxLines = 1).size.width } ?: 0
        val chipWidthPx = maxLabelWidthPx + horizontalPaddingPx
        // Every chip gets an equal share of the row, so the widest chip decides the fit. With a
        // 100px widest label, 16px padding, 8px spacing and 3 chips, the check is 116*3 + 8*2 =
        // 364px against maxWidth. An empty list counts as fitting and yields one empty row.
        val fitsSingleRow = options.isEmpty() || chipWidthPx * options.size + spacingPx * (options.size - 1) <= constraints.maxWidth.toFloat()
        // With an odd count the last row holds one chip, which its weight stretches to the full
        // width.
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
