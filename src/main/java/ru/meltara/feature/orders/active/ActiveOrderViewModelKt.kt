package ru.meltara.feature.orders.active

import com.aspan.ui.UiRes
import com.aspan.ui.feedback_fill_required

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import org.jetbrains.compose.resources.StringResource

import ru.meltara.domain.model.GeoPoint
import ru.meltara.form.FieldError
import ru.meltara.form.shouldShowFieldError

internal const val MaxLoadAttempts = 5

/** Delay before retrying a load. */
internal val RetryDelay: Duration = 400.toDuration(DurationUnit.MILLISECONDS)

/** Debounce before rebuilding a route after a driver-location fix. */
internal val RouteRebuildDebounce: Duration = 1_500.toDuration(DurationUnit.MILLISECONDS)

/** Shorter debounce used for a forced route rebuild. */
internal val RouteForceRebuildDebounce: Duration = 300.toDuration(DurationUnit.MILLISECONDS)

/** Returns the GPS fix when location is ready, otherwise null. */
val DriverLocationUiState.pointOrNull: GeoPoint?
    get() = (this as? DriverLocationUiState.Ready)?.point

/** Localized reason note validation message once the field has been touched / submit-attempted. */
internal fun FieldError?.toRequiredRes(touched: Boolean, hasAttemptedSubmit: Boolean): StringResource? =
    if (shouldShowFieldError(touched, hasAttemptedSubmit)) {
        // Every field error maps to this one message; which error occurred is not shown.
        UiRes.string.feedback_fill_required
    } else {
        // Null hides the message whenever shouldShowFieldError returns false, so an untouched
        // field shows nothing before the first submit attempt.
        null
    }
