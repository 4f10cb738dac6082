/*
 * One-off events from More settings: either a snackbar notice with its type and localized text, or
 * a failure carrying an AppFailure.
 */
package ru.meltara.yoldas.more

import com.aspan.ui.components.snackbar.SnackbarType
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure

sealed interface MoreSettingsEvent {
    data class Notice(
        val type: SnackbarType,
        val text: StringResource,
    ) : MoreSettingsEvent

    data class Failed(val failure: AppFailure) : MoreSettingsEvent
}
