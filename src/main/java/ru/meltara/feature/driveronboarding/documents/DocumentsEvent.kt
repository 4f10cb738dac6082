/*
 * One-off events from the documents step: a failure to report, a snackbar notice with its text
 * resource, or a signal to move on.
 */
package ru.meltara.feature.driveronboarding.documents

import com.aspan.ui.components.snackbar.SnackbarType
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure

sealed interface DocumentsEvent {
    data class Failed(val failure: AppFailure) : DocumentsEvent
    data class Notice(val type: SnackbarType, val text: StringResource) : DocumentsEvent
    data object Continue : DocumentsEvent
}
