package ru.meltara.feature.orders.active

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

@Composable
internal fun DriverLocationStatusChip(
    text: String,
    showProgress: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = AspanTheme.colors
    val radius = AspanTheme.radius
    val shape = RoundedCornerShape(radius.lg)

    // Order matters: shadow comes before clip so it is drawn outside the rounded shape instead of
    // being cut off, clip precedes background so the fill takes the rounded corners, and padding
    // comes last so it sits inside the filled surface.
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
        // spacedBy only adds gaps between children, so without the spinner the text starts right
        // at the padding.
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
    onSelect: (future: Int) -> Unit,
    onRequestChange: () -> Unit,
) {
    // Zero or any negative value counts as no time chosen.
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
