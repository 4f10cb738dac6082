// Stand-in for the map engine's route renderer: no map tiles can be had here, so a route is drawn as
// its points and line on a plain card, fitted to the card. It does not pan. Not the real engine.
package ru.meltara.maps

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.max

/** [line] in [lineColor] (dashed when [dashed]) and each marker as a dot in its colour. */
@Composable
fun PlainRouteView(
    line: List<MapPoint>,
    markers: List<Pair<MapPoint, Color>>,
    lineColor: Color,
    dashed: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        val all = line + markers.map { it.first }
        if (all.isEmpty()) return@Canvas
        val project = projection(all, 24.dp.toPx())
        if (line.size >= 2) {
            val path = Path().apply {
                line.forEachIndexed { i, p -> project(p).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
            }
            drawPath(
                path,
                color = lineColor,
                style = Stroke(
                    width = 4.dp.toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(12.dp.toPx(), 8.dp.toPx())) else null,
                ),
            )
        }
        markers.forEach { (point, color) -> marker(project(point), color) }
    }
}

private fun DrawScope.marker(at: Offset, color: Color) {
    drawCircle(Color.White, radius = 9.dp.toPx(), center = at)
    drawCircle(color, radius = 6.dp.toPx(), center = at)
}

/** Maps points into the canvas, keeping their proportions, centred, inside [pad]. */
private fun DrawScope.projection(points: List<MapPoint>, pad: Float): (MapPoint) -> Offset {
    val minLat = points.minOf { it.latitude }
    val maxLat = points.maxOf { it.latitude }
    val minLon = points.minOf { it.longitude }
    val maxLon = points.maxOf { it.longitude }
    val kx = cos(Math.toRadians((minLat + maxLat) / 2))
    val w = (maxLon - minLon) * kx
    val h = maxLat - minLat
    val scale = if (w == 0.0 && h == 0.0) 0.0 else minOf((size.width - 2 * pad) / max(w, 1e-9), (size.height - 2 * pad) / max(h, 1e-9))
    val ox = (size.width - w * scale) / 2
    val oy = (size.height - h * scale) / 2
    return { p -> Offset((ox + (p.longitude - minLon) * kx * scale).toFloat(), (oy + (maxLat - p.latitude) * scale).toFloat()) }
}
