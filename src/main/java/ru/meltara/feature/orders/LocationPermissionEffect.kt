/*
 * Wraps the Koin-injected location-permission use case as a suspend lambda and hands it, along
 * with requestId and onResult, to the map module's LocationPermissionEffect.
 */
package ru.meltara.feature.orders

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.koin.compose.koinInject
import ru.meltara.domain.usecase.RequestLocationPermissionUseCase

@Composable
fun LocationPermissionEffect(requestId: Int, onResult: (Boolean) -> Unit) {
    val requestPermission: RequestLocationPermissionUseCase = koinInject()

    // Remembered per use-case instance so that recompositions pass the same lambda.
    val permissionRequester = remember(requestPermission) {
        suspend { requestPermission() }
    }

    com.aspan.ui.map.LocationPermissionEffect(
        requestId = requestId,
        requestPermission = permissionRequester,
        onResult = onResult,
    )
}
