/*
 * Design tokens for the app and the root composable that installs them. Colours and typography
 * reach readers through static composition locals behind AspanTheme's getters, while spacing,
 * radius and motion are fixed instances on the object itself. AspanThemedApp picks the light or
 * dark palette and builds a Material colour scheme from it, so Material components match. It also
 * provides the palette, a FeedbackController tied to its snackbar host and a writable connectivity
 * banner state to everything inside it.
 */
package com.aspan.ui.theme

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aspan.ui.components.connectivity.ConnectivityBanner
import com.aspan.ui.components.connectivity.ConnectivityBannerKind
import com.aspan.ui.components.connectivity.LocalConnectivityBanner
import com.aspan.ui.components.feedback.FeedbackController
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.snackbar.AspanSnackbar

@Immutable
data class AspanColors(
    val background: Color,
    val surface: Color,
    val onSurface: Color,
    val primaryContainer: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val disabled: Color,
    val border: Color,
    val brand: Color,
    val onBrand: Color,
    val info: Color,
    val warning: Color,
    val success: Color,
    val error: Color,
)

/**
 * The light palette, which is also the default for LocalAspanColors outside AspanThemedApp.
 */
private val LightColors = AspanColors(
    background = Color(0xFFF5F6F8),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF16181D),
    primaryContainer = Color(0xFFFFE9B3),
    primaryText = Color(0xFF16181D),
    secondaryText = Color(0xFF5D6470),
    tertiaryText = Color(0xFF8E95A1),
    disabled = Color(0xFFB8BDC6),
    border = Color(0xFFE1E4EA),
    brand = Color(0xFFF5A800),
    onBrand = Color(0xFF16181D),
    info = Color(0xFF2F74E0),
    warning = Color(0xFFE07A00),
    success = Color(0xFF23A55A),
    error = Color(0xFFD93A3A),
)

/**
 * The dark palette has the same roles as the light one; onBrand is the same colour in both.
 */
private val DarkColors = AspanColors(
    background = Color(0xFF101216),
    surface = Color(0xFF1B1E24),
    onSurface = Color(0xFFF1F2F5),
    primaryContainer = Color(0xFF4A3A10),
    primaryText = Color(0xFFF1F2F5),
    secondaryText = Color(0xFFAEB4BF),
    tertiaryText = Color(0xFF7D8491),
    disabled = Color(0xFF4A4F58),
    border = Color(0xFF2E323A),
    brand = Color(0xFFFFB81C),
    onBrand = Color(0xFF16181D),
    info = Color(0xFF6AA3FF),
    warning = Color(0xFFFFA23D),
    success = Color(0xFF4CCB7F),
    error = Color(0xFFFF6B6B),
)

/**
 * Only the default instance is ever used, through LocalAspanTypography's default.
 */
@Immutable
data class AspanTypography(
    val title: TextStyle = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold),
    val subtitle: TextStyle = TextStyle(fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium),
    val body: TextStyle = TextStyle(fontSize = 15.sp, lineHeight = 20.sp),
    val bodySmall: TextStyle = TextStyle(fontSize = 13.sp, lineHeight = 18.sp),
    val caption: TextStyle = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium),
)

@Immutable
data class AspanSpacing(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 16.dp,
    val lg: Dp = 24.dp,
    val xl: Dp = 32.dp,
)

@Immutable
data class AspanRadius(
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 24.dp,
)

/** Durations (ms) and easing shared by the kit's animations and list items. */
@Immutable
data class AspanMotion(
    val mediumMs: Int = 300,
    val easing: Easing = FastOutSlowInEasing,
)

/**
 * With a static local, a change in the provided value recomposes the whole subtree under the
 * provider instead of tracking each reader. That suits a value that changes rarely, such as a
 * switch between light and dark.
 */
private val LocalAspanColors = staticCompositionLocalOf { LightColors }
/**
 * Nothing in this file provides this local, so every reader gets this default instance.
 */
private val LocalAspanTypography = staticCompositionLocalOf { AspanTypography() }

object AspanTheme {
    val colors: AspanColors
        @Composable @ReadOnlyComposable get() = LocalAspanColors.current
    val typography: AspanTypography
        @Composable @ReadOnlyComposable get() = LocalAspanTypography.current
    /**
     * These are plain values rather than locals, so they are the same on every screen and cannot
     * be overridden for a subtree.
     */
    val spacing: AspanSpacing = AspanSpacing()
    val radius: AspanRadius = AspanRadius()
    val motion: AspanMotion = AspanMotion()
}

/**
 * The app frame: light or dark colours, the Material theme built from them, the feedback
 * controller with its snackbar host, and the connectivity banner that [BindConnectivity] sets.
 */
@Composable
fun AspanThemedApp(dark: Boolean, content: @Composable () -> Unit) {
    val colors = if (dark) DarkColors else LightColors
    // The scheme starts from Material's stock light or dark scheme and overrides only the roles
    // the app palette covers; every other role keeps Material's default.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
        primary = colors.brand,
        onPrimary = colors.onBrand,
        background = colors.background,
        surface = colors.surface,
        onSurface = colors.onSurface,
        onBackground = colors.primaryText,
        error = colors.error,
        outline = colors.border,
    )
    // The host is remembered so its snackbar queue survives recomposition.
    val hostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The controller is rebuilt only if the host or the scope changes; it gets a scope tied to
    // this composition.
    val feedback = remember(hostState, scope) { FeedbackController(hostState, scope) }
    // The state object itself is provided, not its value, so descendants can write to it and the
    // reads of banner.value below recompose the frame.
    val banner = remember { mutableStateOf(ConnectivityBannerKind.None) }
    CompositionLocalProvider(
        LocalAspanColors provides colors,
        LocalFeedbackController provides feedback,
        LocalConnectivityBanner provides banner,
    ) {
        // MaterialTheme sits inside the locals, so Material components below use the derived
        // scheme.
        MaterialTheme(colorScheme = scheme) {
            // The background box fills the window, and the snackbar host is layered on top of the
            // content.
            Box(Modifier.fillMaxSize().background(colors.background)) {
                Column(Modifier.fillMaxSize()) {
                    // The banner sits above the content; when its kind is None it takes no space.
                    ConnectivityBanner(banner.value)
                    // The banner takes the status bar inset, so the screens below don't pad for it again.
                    val insets = if (banner.value == ConnectivityBannerKind.None) Modifier
                    else Modifier.consumeWindowInsets(WindowInsets.statusBars)
                    // weight(1f) gives the content all the height under the banner.
                    Box(Modifier.weight(1f).then(insets)) { content() }
                }
                // The host is aligned to the bottom centre over the content, and the 72dp bottom
                // padding lifts snackbars that far above the navigation bar inset.
                SnackbarHost(
                    hostState = hostState,
                    modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 72.dp),
                ) { AspanSnackbar(it) }
            }
        }
    }
}
