/*
 * One-shot results of the review step: submission done, a request to edit a registration step, a
 * failure, or a snackbar notice with its type and text.
 */
package ru.meltara.feature.driveronboarding.review

import com.aspan.ui.components.snackbar.SnackbarType

import org.jetbrains.compose.resources.StringResource

import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.RegistrationStep

sealed interface ReviewEvent {
    data object Submitted : ReviewEvent
    data class Edit(val step: RegistrationStep) : ReviewEvent
    data class Failed(val failure: AppFailure) : ReviewEvent
    data class Notice(val type: SnackbarType, val text: StringResource) : ReviewEvent
}
