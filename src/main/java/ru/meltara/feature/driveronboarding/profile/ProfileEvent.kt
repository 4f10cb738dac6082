package ru.meltara.feature.driveronboarding.profile

import com.aspan.ui.components.snackbar.SnackbarType

import org.jetbrains.compose.resources.StringResource

import ru.meltara.domain.model.AppFailure

/**
 * Sealed so the handler's when stays exhaustive; a new event will not compile until it is handled.
 */
sealed interface ProfileEvent {
    data class Saved(val requiresResubmit: Boolean) : ProfileEvent
    data object Continue : ProfileEvent

    /** A fixed notice shown through the feedback controller with the given severity. */
    data class Notice(
        val type: SnackbarType,
        val text: StringResource,
    ) : ProfileEvent

    /**
     * Only the failure's code reaches the feedback controller when presented.
     */
    data class Failed(
        val failure: AppFailure,
    ) : ProfileEvent
}
