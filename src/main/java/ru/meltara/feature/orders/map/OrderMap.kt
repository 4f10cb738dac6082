/*
 * Draws an order's route map by forwarding pickup, dropoff, the optional executor position and the
 * route GeoJSON to RouteCardMap, with a fixed false positional flag and a default height of 220
 * dp.
 */
package ru.meltara.feature.orders.map

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.aspan.ui.map.RouteCardMap
import ru.meltara.domain.model.GeoPoint

@Composable
fun OrderMap(
    pickup: GeoPoint?,
    dropoff: GeoPoint?,
    modifier: Modifier = Modifier,
    executor: GeoPoint? = null,
    routeGeoJson: String? = null,
    routeIsApproximate: Boolean = false,
    height: Dp = 220.dp,
) = RouteCardMap(
    pickup, dropoff, modifier,
    routeGeoJson, routeIsApproximate, false, executor = executor, height = height,
)
