package com.aspan.ui.components.feedback

import androidx.compose.material3.SnackbarHostState
import com.aspan.ui.UiRes
import com.aspan.ui.failure_account_suspended
import com.aspan.ui.failure_concurrent_update
import com.aspan.ui.failure_device_banned
import com.aspan.ui.failure_network
import com.aspan.ui.failure_not_found
import com.aspan.ui.failure_onboarding_required
import com.aspan.ui.failure_session_expired
import com.aspan.ui.failure_unknown
import com.aspan.ui.feedback_field_locked
import com.aspan.ui.orders_location_permission_title
import androidx.compose.runtime.staticCompositionLocalOf
import com.aspan.ui.components.snackbar.AspanSnackbarVisuals
import com.aspan.ui.components.snackbar.SnackbarType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import ru.meltara.domain.model.AppFailureCode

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

fun FeedbackController.present(code: AppFailureCode) = show(SnackbarType.Error, failureMessage(code))

/** The message shown for a failure. */
internal fun failureMessage(code: AppFailureCode): StringResource = when (code) {
    AppFailureCode.SessionExpired -> UiRes.string.failure_session_expired
    AppFailureCode.AccountSuspended -> UiRes.string.failure_account_suspended
    AppFailureCode.DeviceBanned -> UiRes.string.failure_device_banned
    AppFailureCode.ConcurrentUpdate -> UiRes.string.failure_concurrent_update
    AppFailureCode.FieldLocked -> UiRes.string.feedback_field_locked
    AppFailureCode.LocationPermissionDenied -> UiRes.string.orders_location_permission_title
    AppFailureCode.NotFound -> UiRes.string.failure_not_found
    AppFailureCode.WorkerOnboardingRequired -> UiRes.string.failure_onboarding_required
    AppFailureCode.Network -> UiRes.string.failure_network
    AppFailureCode.Unknown -> UiRes.string.failure_unknown
}
