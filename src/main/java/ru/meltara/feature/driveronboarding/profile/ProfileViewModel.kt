package ru.meltara.feature.driveronboarding.profile

import com.aspan.ui.UiRes
import com.aspan.ui.feedback_fill_required

import org.jetbrains.compose.resources.StringResource

import ru.meltara.form.FieldError
import ru.meltara.form.shouldShowFieldError

/**
 * Ошибка «заполните обязательное поле», если ошибку поля пора показывать, иначе null.
 */
internal fun FieldError?.toRequiredRes(
    touched: Boolean,
    hasAttemptedSubmit: Boolean,
): StringResource? =
    if (shouldShowFieldError(touched, hasAttemptedSubmit)) UiRes.string.feedback_fill_required else null
