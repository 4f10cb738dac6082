package ru.meltara.yoldas.more

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.meltara.domain.usecase.MarkWorkerInboxReadUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUseCase
import ru.meltara.feature.inbox.InboxFeed
import ru.meltara.feature.inbox.InboxItemUi

// Реализация InboxFeed для инбокса исполнителя (WORKER).
class WorkerInboxFeed(
    private val observeInbox: ObserveWorkerInboxUseCase,
    private val markReadUseCase: MarkWorkerInboxReadUseCase,
) : InboxFeed {

    /**
     * Every upstream emission is remapped in full, keeping item order.
     */
    override fun observe(): Flow<List<InboxItemUi>> =
        observeInbox().map { items -> items.map { it.toUi() } }

    /**
     * Ids are passed through unchanged; an empty list goes through as is.
     */
    override suspend fun markRead(ids: List<String>) = markReadUseCase(ids)
}
