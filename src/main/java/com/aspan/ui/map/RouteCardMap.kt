package com.aspan.ui.map

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.aspan.ui.theme.AspanTheme
import ru.meltara.domain.model.GeoPoint
import ru.meltara.maps.MapPoint
import ru.meltara.maps.PlainRouteView

/**
 * A route card: pickup, drop-off and (when known) the executor's position, joined by the route
 * line from [routeGeoJson] (a GeoJSON LineString, [lon, lat] pairs), dashed when the route is
 * approximate or missing, drawn by the map engine's route view.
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
    fun GeoPoint.toMapPoint() = MapPoint(latitude, longitude)
    PlainRouteView(
        line = route.ifEmpty { listOfNotNull(pickup, dropoff) }.map { it.toMapPoint() },
        markers = listOfNotNull(
            pickup?.let { it.toMapPoint() to colors.brand },
            dropoff?.let { it.toMapPoint() to colors.success },
            executor?.let { it.toMapPoint() to colors.info },
        ),
        lineColor = if (route.isEmpty()) colors.tertiaryText else colors.brand,
        dashed = routeIsApproximate || route.isEmpty(),
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(AspanTheme.radius.md))
            .background(colors.border.copy(alpha = 0.5f)),
    )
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
