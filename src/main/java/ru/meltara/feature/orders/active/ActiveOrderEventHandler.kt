/*
 * Turns a stream of active-order events into on-screen feedback and calls on the coordinator held
 * by the input model. Two independent effects run: one reacts to the closed flag, and the other
 * collects events for as long as the same flow instance is passed in.
 */
package ru.meltara.feature.orders.active

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.aspan.ui.UiRes
import com.aspan.ui.active_order_canceled
import com.aspan.ui.components.feedback.FeedbackController
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.snackbar.SnackbarType
import kotlinx.coroutines.flow.Flow

@Composable
fun ActiveOrderEventHandler(
    events: Flow<ActiveOrderEvent>,
    inputModel: ActiveOrderInputModel,
    closed: Boolean,
) {
    val feedback: FeedbackController = LocalFeedbackController.current

    // Keyed on closed, so it reruns only when the flag changes, and it tells the coordinator to
    // resume work only when the flag becomes true.
    LaunchedEffect(closed) {
        if (closed) inputModel.coordinator.onContinueWorking()
    }
    // Passing a different Flow instance cancels the running collector and starts a new one.
    LaunchedEffect(events) {
        events.collect { event ->
            when (event) {
                is ActiveOrderEvent.Completed ->
                    inputModel.coordinator.onActiveOrderCompleted(event.orderId, event.price)

                ActiveOrderEvent.Canceled -> {
                    feedback.present(
                        SnackbarType.Warning,
                        UiRes.string.active_order_canceled,
                    )
                    inputModel.coordinator.onContinueWorking()
                }

                ActiveOrderEvent.Closed -> Unit // the closed flag above leaves the screen

                is ActiveOrderEvent.Failed -> {
                    feedback.present(event.failure.code)
                }

                is ActiveOrderEvent.Notice -> feedback.present(
                    event.type,
                    event.text,
                )
            }
        }
    }
}
