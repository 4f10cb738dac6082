/*
 * Adapts the worker inbox domain stream to the shared InboxFeed contract. observe maps every
 * emitted list item by item through WorkerInboxItem.toUi, and markRead passes the ids straight to
 * the use case. The mapper picks a title resource and an open action from the item kind.
 */
package ru.meltara.yoldas.more

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.meltara.domain.usecase.MarkWorkerInboxReadUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUseCase
import ru.meltara.feature.inbox.InboxFeed
import ru.meltara.feature.inbox.InboxItemUi
import com.aspan.ui.UiRes
import com.aspan.ui.order.OrderTypeUi
import com.aspan.ui.worker_inbox_accepted_title
import com.aspan.ui.worker_inbox_canceled_title
import com.aspan.ui.worker_inbox_new_offer_title
import org.jetbrains.compose.resources.StringResource
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.feature.inbox.InboxOpenAction
import ru.meltara.feature.orders.toUi

// Реализация InboxFeed для инбокса исполнителя (WORKER).
class WorkerInboxFeed(
    private val observeInbox: ObserveWorkerInboxUseCase,
    private val markReadUseCase: MarkWorkerInboxReadUseCase,
) : InboxFeed {

    /**
     * Each emission is remapped in full, and the list keeps its order and size.
     */
    override fun observe(): Flow<List<InboxItemUi>> =
        observeInbox().map { items -> items.map { it.toUi() } }

    override suspend fun markRead(ids: List<String>) = markReadUseCase(ids)
}

fun WorkerInboxItem.toUi(): InboxItemUi = InboxItemUi(
    id = id,
    jobId = jobId,
    orderType = orderType.toUi(),
    pickup = pickup,
    destination = destination,
    price = price,
    kindTitle = when (kind) {
        // The title is a resource reference that the UI resolves to text later.
        WorkerInboxKind.NewOffer -> UiRes.string.worker_inbox_new_offer_title
        WorkerInboxKind.OrderAccepted -> UiRes.string.worker_inbox_accepted_title
        WorkerInboxKind.OrderCanceled -> UiRes.string.worker_inbox_canceled_title
    },
    createdAtEpochMs = createdAtEpochMs,
    read = read,
    action = jobId?.let { id ->
        when (kind) {
            // A null jobId yields a null action; otherwise the kind picks the destination, so
            // OrderCanceled with a jobId opens that order in history.
            WorkerInboxKind.NewOffer -> InboxOpenAction.OpenOrderDetails(id)
            WorkerInboxKind.OrderAccepted -> InboxOpenAction.OpenActiveOrder(id)
            WorkerInboxKind.OrderCanceled -> InboxOpenAction.OpenHistoryOrder(id)
        }
    },
)
