package com.aspan.ui.map

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch

private val LOCATION_PERMISSIONS = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Each new [requestId] above zero asks for the location permission: the system dialog when the
 * app has none yet, then [requestPermission] (the app's own check) decides the result handed to
 * [onResult]. A refusal in the dialog gives false without asking further.
 */
@Composable
fun LocationPermissionEffect(
    requestId: Int,
    requestPermission: suspend () -> Boolean,
    onResult: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val request by rememberUpdatedState(requestPermission)
    val result by rememberUpdatedState(onResult)
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        if (grants.values.any { it }) scope.launch { result(request()) } else result(false)
    }
    LaunchedEffect(requestId) {
        if (requestId <= 0) return@LaunchedEffect
        if (hasLocationPermission(context)) result(request()) else launcher.launch(LOCATION_PERMISSIONS)
    }
}

private fun hasLocationPermission(context: Context): Boolean = LOCATION_PERMISSIONS.any {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}
