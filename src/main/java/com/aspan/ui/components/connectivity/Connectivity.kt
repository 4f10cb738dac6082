/*
 * Lets any screen set a single connectivity banner state that is held higher up, and draws that
 * banner. BindConnectivity writes into a MutableState provided through LocalConnectivityBanner,
 * and ConnectivityBanner takes a kind and animates the banner in or out. Every bind overwrites the
 * same value, so the latest write wins.
 */
package com.aspan.ui.components.connectivity

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.aspan.ui.UiRes
import com.aspan.ui.components.text.Text
import com.aspan.ui.connectivity_offline
import com.aspan.ui.connectivity_unreachable
import com.aspan.ui.theme.AspanTheme
import org.jetbrains.compose.resources.stringResource

enum class ConnectivityBannerKind { None, Offline, Unreachable }

/**
 * The default is null, so without a provider BindConnectivity writes nothing.
 */
internal val LocalConnectivityBanner = staticCompositionLocalOf<MutableState<ConnectivityBannerKind>?> { null }

/** Sets the app-wide connectivity banner that [com.aspan.ui.theme.AspanThemedApp] shows on top. */
@Composable
fun BindConnectivity(kind: ConnectivityBannerKind) {
    val holder = LocalConnectivityBanner.current
    // SideEffect writes after each successful composition rather than during one. Leaving the
    // screen does not reset the value, so it stays until another bind changes it.
    SideEffect { holder?.value = kind }
}

@Composable
internal fun ConnectivityBanner(kind: ConnectivityBannerKind) {
    // The animation only reacts to None versus any other kind. Switching between Offline and
    // Unreachable swaps the text and color without animating.
    AnimatedVisibility(visible = kind != ConnectivityBannerKind.None) {
        val colors = AspanTheme.colors
        // Unreachable gets the warning color and its own text, and any other visible kind reads as
        // Offline on the error color. statusBarsPadding comes after background, so the color also
        // fills behind the status bar.
        Text(
            text = stringResource(if (kind == ConnectivityBannerKind.Unreachable) UiRes.string.connectivity_unreachable else UiRes.string.connectivity_offline),
            modifier = Modifier
                .fillMaxWidth()
                .background(if (kind == ConnectivityBannerKind.Unreachable) colors.warning else colors.error)
                .statusBarsPadding()
                .padding(AspanTheme.spacing.sm),
            style = AspanTheme.typography.bodySmall.copy(textAlign = TextAlign.Center),
            color = Color.White,
        )
    }
}
