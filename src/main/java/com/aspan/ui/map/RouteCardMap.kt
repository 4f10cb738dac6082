// Stand-in for a map renderer: no map tiles can be had here, so RouteCardMap draws only the
// route's points and line on a plain card, fitted to the card.
package com.aspan.ui.map

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.aspan.ui.theme.AspanTheme
import kotlin.math.cos
import kotlin.math.max
import ru.meltara.domain.model.GeoPoint

/**
 * A route card: pickup, drop-off and (when known) the executor's position, joined by the route
 * line from [routeGeoJson] (a GeoJSON LineString, [lon, lat] pairs), dashed when the route is
 * approximate or missing. The stand-in draws no tiles and does not pan, whatever [interactive] says.
 */
@Composable
fun RouteCardMap(
    pickup: GeoPoint?,
    dropoff: GeoPoint?,
    modifier: Modifier = Modifier,
    routeGeoJson: String? = null,
    routeIsApproximate: Boolean = false,
    interactive: Boolean = false,
    executor: GeoPoint? = null,
    height: Dp = 220.dp,
) {
    val colors = AspanTheme.colors
    val route = remember(routeGeoJson) { routeGeoJson?.let(::parseLineString).orEmpty() }
    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(AspanTheme.radius.md))
            .background(colors.border.copy(alpha = 0.5f)),
    ) {
        val line = route.ifEmpty { listOfNotNull(pickup, dropoff) }
        val all = line + listOfNotNull(pickup, dropoff, executor)
        if (all.isEmpty()) return@Canvas
        val project = projection(all, 24.dp.toPx())
        if (line.size >= 2) {
            val path = Path().apply {
                line.forEachIndexed { i, p -> project(p).let { if (i == 0) moveTo(it.x, it.y) else lineTo(it.x, it.y) } }
            }
            val dashed = routeIsApproximate || route.isEmpty()
            drawPath(
                path,
                color = if (route.isEmpty()) colors.tertiaryText else colors.brand,
                style = Stroke(
                    width = 4.dp.toPx(),
                    cap = StrokeCap.Round,
                    pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(12.dp.toPx(), 8.dp.toPx())) else null,
                ),
            )
        }
        pickup?.let { marker(project(it), colors.brand) }
        dropoff?.let { marker(project(it), colors.success) }
        executor?.let { marker(project(it), colors.info) }
    }
}

private fun DrawScope.marker(at: Offset, color: Color) {
    drawCircle(Color.White, radius = 9.dp.toPx(), center = at)
    drawCircle(color, radius = 6.dp.toPx(), center = at)
}

/** Maps points into the canvas, keeping their proportions, centred, inside [pad]. */
private fun DrawScope.projection(points: List<GeoPoint>, pad: Float): (GeoPoint) -> Offset {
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

private val PAIR = Regex("""\[\s*(-?[\d.]+(?:[eE][-+]?\d+)?)\s*,\s*(-?[\d.]+(?:[eE][-+]?\d+)?)""")

/** The [lon, lat] pairs of a GeoJSON LineString (geometry or feature); empty when none parse. */
internal fun parseLineString(geoJson: String): List<GeoPoint> {
    val coordinates = geoJson.substringAfter("\"coordinates\"", "")
    return PAIR.findAll(coordinates).mapNotNull { m ->
        val lon = m.groupValues[1].toDoubleOrNull()
        val lat = m.groupValues[2].toDoubleOrNull()
        if (lon == null || lat == null) null else GeoPoint(latitude = lat, longitude = lon)
    }.toList()
}
