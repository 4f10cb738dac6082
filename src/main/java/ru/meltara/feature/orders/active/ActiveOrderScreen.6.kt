package ru.meltara.feature.orders.active

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.aspan.ui.UiRes
import com.aspan.ui.active_order_pickup_eta_prompt
import com.aspan.ui.active_order_pickup_eta_prompt_hint
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.PickupEtaPresets

// Branded, bordered card asking for a pickup ETA: a title with a hint next to an accent bar,
// followed by the ETA chips with nothing selected yet.
@Composable
internal fun PickupEtaPromptState(
    enabled: Boolean,
    onSelect: (Int) -> Unit,
) {
    val colors = AspanTheme.colors
    val shape = RoundedCornerShape(AspanTheme.radius.lg)
    // Clip comes before background so the 8% brand tint follows the rounded corners, and the
    // border reuses the same shape so outline and fill line up. Padding is applied last, so
    // content sits inside the border.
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
            // With the Row aligned to Top, the 3dp top offset and fixed 22dp height keep the
            // accent bar beside the title line, not stretched across the hint.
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

        // This prompt state always passes no selection, so every chip starts unselected. A pick is
        // only reported through onSelect.
        PickupEtaChips(
            options = PickupEtaPresets.minutes.map { it to pickupEtaOptionLabel(it) },
            enabled = enabled,
            selectedMinutes = null,
            onSelect = onSelect,
        )
    }
}
