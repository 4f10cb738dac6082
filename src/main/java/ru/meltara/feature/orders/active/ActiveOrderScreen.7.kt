package ru.meltara.feature.orders.active

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import com.aspan.ui.theme.AspanTheme
import ru.meltara.domain.model.PickupEtaPresets

/**
 * Lays out the preset chips and the reset button in one row. onSelect receives a preset's minutes,
 * or null to clear the choice.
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
                    // Each chip and the reset button take weight 1f, so they split the width
                    // equally after spacing. For example, three presets give four equal slots.
                    options.forEach { (minutes, label) ->
                        Box(modifier = Modifier.weight(1f)) {
                            // A chip shows as selected only when selectedMinutes equals its preset
                            // exactly, so null or a non-preset value leaves every chip unselected.
                            // onClick checks enabled again, so a click while disabled gives no
                            // haptic and no callback.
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
                                            // The spoken description includes the same label the
                                            // chip displays.
                                            contentDescription = "ЗАП через $label минут"
                                        },
                            )
                        }
                    }

                    // Кнопка «Сбросить» (снимает ЗАП)
                    Box(modifier = Modifier.weight(1f)) {
                        // Reset passes null, not zero, so callers must treat null as no selection.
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
