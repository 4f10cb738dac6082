package ru.meltara.feature.orders.active

import kotlin.time.Clock

import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.WorkerInboxKind

/**
 * Domain action: publish a terminal order event ([event]).
 *
 * For [ActiveOrderEvent.Canceled] the cancellation is first recorded in the worker inbox,
 * mirroring [ActiveOrderViewModel.emitTerminal].
 *
 * @property event terminal event to publish
 * @property viewModel host exposing current order and events collector
 */
internal class ActiveOrderViewModelEmitTerminal(
    private val viewModel: ActiveOrderViewModel,
    private val event: ActiveOrderEvent,
) {
    suspend fun execute() {
        // Recording happens before the emit, so collectors see a Canceled event only after the
        // inbox call has returned.
        if (event is ActiveOrderEvent.Canceled) {
            // The order may already be gone; blank strings and OrderType.Unspecified still let the
            // cancellation be recorded.
            val ord = viewModel.currentOrder()
            viewModel.recordInbox(
                kind = WorkerInboxKind.OrderCanceled,
                orderId = viewModel.orderId,
                pickup = ord?.pickup ?: "",
                destination = ord?.destination ?: "",
                price = ord?.price ?: "",
                type = ord?.type ?: OrderType.Unspecified,
                occurredAtMillis = Clock.System.now().toEpochMilliseconds(),
            )
        }
        viewModel._events.emit(event)
    }
}
