/*
 * Shows a full-screen map with a back button at the top and a geo data button along the bottom.
 * The driver position from NogaiMapViewModel sets the centre, the zoom and the marker. A known
 * position is centred at zoom 14 with one marker labelled with the you-are-here string. While the
 * position is null, the map shows NogaiSteppe at zoom 9 with no markers. Each new position
 * recomposes the map with the new values.
 */
package ru.meltara.feature.nogaimap

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aspan.ui.UiRes
import com.aspan.ui.back
import com.aspan.ui.components.button.SecondaryButton
import com.aspan.ui.geo_data_menu
import com.aspan.ui.nogai_map_title
import com.aspan.ui.nogai_map_you_are_here
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.viewmodel.koinViewModel
import ru.meltara.maps.MapMarker
import ru.meltara.maps.MapPoint
import ru.meltara.maps.PlainMapView

/** Where the camera looks while the driver's position is unknown: the Nogai steppe. */
private val NogaiSteppe = MapPoint(44.17, 45.87)

/** A full-screen map centred on the driver when their position is known. */
@Composable
fun NogaiMapScreenAssembler(
    inputModel: NogaiMapInputModel,
    viewModel: NogaiMapViewModel = koinViewModel(),
) {
    val coordinator = inputModel.coordinator
    val driver by viewModel.driver.collectAsState()
    // Null until the view model has a position, and it stays null without location permission.
    val driverPoint = driver?.let { MapPoint(it.latitude, it.longitude) }
    val youAreHere = stringResource(UiRes.string.nogai_map_you_are_here)
    Box(Modifier.fillMaxSize()) {
        PlainMapView(
            center = driverPoint ?: NogaiSteppe,
            modifier = Modifier.fillMaxSize(),
            zoom = if (driverPoint != null) 14f else 9f,
            markers = listOfNotNull(driverPoint?.let { MapMarker(it, youAreHere) }),
            contentDescription = stringResource(UiRes.string.nogai_map_title),
        )
        SecondaryButton(
            text = stringResource(UiRes.string.back),
            onClick = coordinator::onBack,
            modifier = Modifier.statusBarsPadding().padding(AspanTheme.spacing.md),
        )
        SecondaryButton(
            text = stringResource(UiRes.string.geo_data_menu),
            onClick = coordinator::openGeoData,
            modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(AspanTheme.spacing.md).fillMaxWidth(),
        )
    }
}
