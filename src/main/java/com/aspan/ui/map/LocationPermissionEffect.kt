package com.aspan.ui.map

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

/**
 * Each new [requestId] above zero asks for the location permission through [requestPermission]
 * (the app's own request, which shows the system dialog when the app has none yet and records
 * the ask) and hands its result to [onResult].
 */
@Composable
fun LocationPermissionEffect(
    requestId: Int,
    requestPermission: suspend () -> Boolean,
    onResult: (Boolean) -> Unit,
) {
    val request by rememberUpdatedState(requestPermission)
    val result by rememberUpdatedState(onResult)
    LaunchedEffect(requestId) {
        if (requestId > 0) result(request())
    }
}
