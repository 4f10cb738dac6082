/*
 * Shows feedback with the failure code for each Failed event on the orders screen event flow and
 * ignores every other event.
 */
package ru.meltara.feature.orders.earnings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import kotlinx.coroutines.flow.Flow
import ru.meltara.feature.orders.OrdersScreenEvent

@Composable
fun EarningsFailedHandler(events: Flow<OrdersScreenEvent>) {
    val feedback = LocalFeedbackController.current
    // Keyed on events, so a different flow restarts collection and leaving composition cancels it.
    LaunchedEffect(events) {
        events.collect { event ->
            if (event is OrdersScreenEvent.Failed) feedback.present(event.failure.code)
        }
    }
}
