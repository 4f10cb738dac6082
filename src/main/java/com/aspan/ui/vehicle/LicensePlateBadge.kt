/*
 * Draws an already formatted plate string as a badge. The text is clipped to a rounded rectangle,
 * filled white, outlined in black on that same shape and padded with the theme spacing, in bold
 * black monospace type.
 */
package com.aspan.ui.vehicle

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme

/** A licence plate drawn as a white plate with a black rim; [plateDisplay] is already formatted. */
@Composable
fun LicensePlateBadge(plateDisplay: String) {
    // The clip and the border share this one shape, so the black rim follows the clipped corners.
    // The border comes after the background in the chain, so it is drawn over the white fill, and
    // the padding keeps the text inside the rim.
    val shape = RoundedCornerShape(6.dp)
    Text(
        text = plateDisplay,
        modifier = Modifier
            .clip(shape)
            .background(Color.White)
            .border(2.dp, Color.Black, shape)
            .padding(horizontal = AspanTheme.spacing.sm, vertical = AspanTheme.spacing.xs),
        style = AspanTheme.typography.subtitle.copy(fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold),
        color = Color.Black,
    )
}
