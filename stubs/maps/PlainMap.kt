// Stand-in for the map engine's renderer: no tiles or vector data can be had here, so the map is a
// plain grid centred on the camera, with its markers placed by Web Mercator. Not the real engine.
package ru.meltara.maps

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.tan

data class MapPoint(val latitude: Double, val longitude: Double)

data class MapMarker(val point: MapPoint, val label: String)

private val Land = Color(0xFFF1EEE4)
private val Grid = Color(0xFFDAD5C6)
private val Marker = Color(0xFF2F80ED)

/** Mercator x/y of a point in dp at [zoom] (256 dp a world tile at zoom 0). */
private fun MapPoint.project(zoom: Float): Offset {
    val scale = 256.0 * 2.0.pow(zoom.toDouble()) / 360.0
    val y = ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) * 180.0 / PI
    return Offset((longitude * scale).toFloat(), (-y * scale).toFloat())
}

/** A plain map centred on [center]; each marker is a dot with its label as content description. */
@Composable
fun PlainMapView(
    center: MapPoint,
    modifier: Modifier = Modifier,
    zoom: Float = 12f,
    markers: List<MapMarker> = emptyList(),
    contentDescription: String? = null,
) {
    val origin = center.project(zoom)
    Box(
        modifier.clipToBounds().background(Land)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
    ) {
        Canvas(Modifier.matchParentSize()) {
            val step = 64.dp.toPx()
            val dx = (origin.x.dp.toPx() % step + step) % step
            val dy = (origin.y.dp.toPx() % step + step) % step
            var x = size.width / 2 - dx
            while (x > 0) x -= step
            while (x < size.width) { drawLine(Grid, Offset(x, 0f), Offset(x, size.height)); x += step }
            var y = size.height / 2 - dy
            while (y > 0) y -= step
            while (y < size.height) { drawLine(Grid, Offset(0f, y), Offset(size.width, y)); y += step }
        }
        markers.forEach { marker ->
            val at = marker.point.project(zoom) - origin
            Box(
                Modifier.align(Alignment.Center)
                    .offset { IntOffset(at.x.dp.roundToPx(), at.y.dp.roundToPx()) }
                    .size(18.dp).background(Marker, CircleShape).border(3.dp, Color.White, CircleShape)
                    .semantics { this.contentDescription = marker.label },
            )
        }
    }
}
