package ru.meltara.feature.orders.active

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.aspan.ui.UiRes
import com.aspan.ui.active_order_driver_location_unavailable
import com.aspan.ui.active_order_driver_locating
import com.aspan.ui.components.text.Text
import com.aspan.ui.order_map_coordinates_unavailable
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import ru.meltara.domain.model.GeoPoint
import ru.meltara.feature.orders.map.OrderMap

// Order map slot: a placeholder when no points are known,
// otherwise the map plus a driver location status chip while locating or unavailable.
@Composable
internal fun OrderMapSlot(
    pickup: GeoPoint?,
    dropoff: GeoPoint?,
    driverLocation: DriverLocationUiState,
    routeGeoJson: String?,
) {
    // The placeholder appears only when both points are null; with just one known, the map still
    // shows and gets the other as null.
    if (pickup == null && dropoff == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .clip(RoundedCornerShape(AspanTheme.radius.md))
                .background(AspanTheme.colors.surface),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(UiRes.string.order_map_coordinates_unavailable),
                style = AspanTheme.typography.body,
                color = AspanTheme.colors.secondaryText,
            )
        }
    } else {
        // No fixed height here, unlike the 220.dp placeholder, so the content decides the height.
        // The same rounded clip keeps both states the same shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(AspanTheme.radius.md)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The map is drawn first, so a chip declared after it in the same Box is drawn on top
            // of it.
            OrderMap(
                pickup = pickup,
                dropoff = dropoff,
                executor = driverLocation.pointOrNull,
                routeGeoJson = routeGeoJson,
            )
            // Unknown and Ready show no chip. The chips align BottomCenter, overriding the Box's
            // TopStart default.
            when (driverLocation) {
                DriverLocationUiState.Unknown,
                is DriverLocationUiState.Ready,
                -> Unit

                // Only this state shows a progress indicator; Unavailable shows static text.
                DriverLocationUiState.Locating -> {
                    DriverLocationStatusChip(
                        text = stringResource(UiRes.string.active_order_driver_locating),
                        showProgress = true,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(AspanTheme.spacing.sm),
                    )
                }

                DriverLocationUiState.Unavailable -> {
                    DriverLocationStatusChip(
                        text = stringResource(UiRes.string.active_order_driver_location_unavailable),
                        showProgress = false,
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(AspanTheme.spacing.sm),
                    )
                }
            }
        }
    }
}
