/*
 * Passes each offer's fields to the view model's recordInbox under NewOffer, one suspending call
 * at a time in list order.
 */
package ru.meltara.feature.orders.available

import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.WorkerInboxKind

/** Records one new-offer inbox entry per offer in the loaded snapshot. */
internal class SnapshotInboxRecorder(
    private val orders: List<OrderOffer>,
    private val viewModel: AvailableOrdersViewModel,
) {
    suspend fun recordAll() {
        // An empty list records nothing, and nothing here removes duplicate ids.
        for (offer in orders) viewModel.recordInbox(
            WorkerInboxKind.NewOffer,
            offer.id,
            offer.pickup,
            offer.destination,
            offer.price,
            offer.type,
            offer.createdAtEpochMs,
        )
    }
}
