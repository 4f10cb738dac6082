/*
 * One-shot events from the upcoming-order details model: cancellation, a failure carrying its
 * AppFailure, or a snackbar notice with a type and text.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.components.snackbar.SnackbarType
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure

sealed interface UpcomingOrderDetailsEvent {
    data object Canceled : UpcomingOrderDetailsEvent
    data class Failed(val failure: AppFailure) : UpcomingOrderDetailsEvent
    data class Notice(val type: SnackbarType, val text: StringResource) : UpcomingOrderDetailsEvent
}
