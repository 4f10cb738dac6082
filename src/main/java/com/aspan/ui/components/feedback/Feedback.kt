package com.aspan.ui.components.feedback

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.staticCompositionLocalOf
import com.aspan.ui.components.snackbar.AspanSnackbarVisuals
import com.aspan.ui.components.snackbar.SnackbarType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString

/** Why a tap on a button did nothing: it was busy, or it was disabled. */
enum class ButtonUnavailable { Loading, Disabled }

/**
 * Shows short messages on the app's snackbar host. A message replaces the one on screen, and
 * presenting never waits for the snackbar, so callers can navigate right after.
 * Without a host (no [com.aspan.ui.theme.AspanThemedApp] above) messages are dropped.
 */
class FeedbackController internal constructor(
    private val hostState: SnackbarHostState?,
    private val scope: CoroutineScope?,
) {
    internal fun show(type: SnackbarType, text: StringResource) {
        val host = hostState ?: return
        scope?.launch {
            val message = getString(text)
            host.currentSnackbarData?.dismiss()
            host.showSnackbar(AspanSnackbarVisuals(message, type))
        }
    }
}

val LocalFeedbackController = staticCompositionLocalOf { FeedbackController(null, null) }

fun FeedbackController.present(type: SnackbarType, text: StringResource) = show(type, text)
