package ru.meltara.feature.orders.active

import com.aspan.ui.components.snackbar.SnackbarType
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.AppFailure

/** События ActiveOrderViewModel. */
sealed interface ActiveOrderEvent {
    /** Заказ завершён. */
    data class Completed(val orderId: String, val price: String) : ActiveOrderEvent

    /** Заказ отменён. */
    data object Canceled : ActiveOrderEvent

    /** Закрытие. */
    data object Closed : ActiveOrderEvent

    /** Локализуемое сообщение для показа в Snackbar. */
    data class Notice(val type: SnackbarType, val text: StringResource) : ActiveOrderEvent

    /** Ошибка с её причиной. */
    data class Failed(val failure: AppFailure) : ActiveOrderEvent
}
