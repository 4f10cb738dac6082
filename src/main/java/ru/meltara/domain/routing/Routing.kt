package ru.meltara.domain.routing

import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.usecase.BuildRouteUseCase

/** A path from the routing service; isRoad is false when it only joins the ends (no road route). */
data class RoutePath(val points: List<GeoPoint>, val isRoad: Boolean, val durationSeconds: Long?)

/** A route ready for the map: a GeoJSON LineString geometry, lon/lat order. */
data class Route(val geoJson: String, val isApproximate: Boolean, val etaSeconds: Long?)

data class RoutePreview(val geoJson: String, val isApproximate: Boolean)

/** The route between two points for a static preview (no ETA). */
suspend fun BuildRouteUseCase.preview(from: GeoPoint, to: GeoPoint): Result<RoutePreview> =
    invoke(from, to).map { RoutePreview(it.geoJson, it.isApproximate) }

/**
 * The route the map draws: the road path when there is one. A path that is not a road, or has
 * fewer than two points, becomes the straight line between the ends, marked approximate.
 */
fun RoutePath.toRoute(from: GeoPoint, to: GeoPoint): Route {
    val road = isRoad && points.size >= 2
    val line = if (road) points else listOf(from, to)
    return Route(lineStringGeoJson(line), isApproximate = !road, etaSeconds = durationSeconds)
}

fun lineStringGeoJson(points: List<GeoPoint>): String =
    points.joinToString(",", """{"type":"LineString","coordinates":[""", "]}") { "[${it.longitude},${it.latitude}]" }
