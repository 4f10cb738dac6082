/*
 * Feeds each result of an upcoming-orders flow into MyOrdersViewModel. On success it stores the
 * list in the assigned-orders state and then has the model emit schedule reminders for it. On
 * failure it applies the same error rule as the active-orders collector.
 */
package ru.meltara.feature.orders.myorders

import com.aspan.ui.UiRes
import com.aspan.ui.components.error.ContentState
import com.aspan.ui.components.error.keepsScreenContent
import com.aspan.ui.orders_load_error
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.asAppFailure

/** Назначенные заказы: данные + напоминания о предстоящем выезде. */
internal class UpcomingWatchCollector(
    private val model: MyOrdersViewModel,
) : FlowCollector<Result<List<DriverOrder>>> {
    override suspend fun emit(value: Result<List<DriverOrder>>) {
        value.onSuccess { upcoming ->
            model.updateAssignedPartial(upcoming = upcoming)
            model.emitScheduleReminders(upcoming)
        }
        value.exceptionOrNull()?.let { throwable ->
            if (!keepsScreenContent(model._uiState.value.assignedState)) {
                model._uiState.update {
                    it.copy(assignedState = ContentState.Error(throwable.asAppFailure().code, UiRes.string.orders_load_error))
                }
            }
        }
    }
}
