package ru.meltara.feature.driveronboarding.vehicle

import com.aspan.ui.UiRes
import com.aspan.ui.feedback_fill_required
import org.jetbrains.compose.resources.StringResource
import ru.meltara.form.FieldError
import ru.meltara.form.shouldShowFieldError

/**
 * Returns the generic fill-required message for every field, or null while the error should stay
 * hidden.
 */
internal fun FieldError?.toRequiredRes(
    touched: Boolean,
    hasAttemptedSubmit: Boolean,
): StringResource? = if (shouldShowFieldError(touched, hasAttemptedSubmit)) UiRes.string.feedback_fill_required else null
