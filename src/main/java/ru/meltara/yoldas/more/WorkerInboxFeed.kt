package ru.meltara.yoldas.more

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.usecase.MarkWorkerInboxReadUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUseCase
import ru.meltara.feature.inbox.InboxDeepLink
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

// Маппинг доменного элемента инбокса в UI-модель общего экрана.
internal fun WorkerInboxItem.toUi(): InboxItemUi =
    InboxItemUi(
        id = id,
        title = title,
        message = message,
        createdAt = createdAt,
        read = read,
        link = link?.let { InboxDeepLink(it.kind, it.id) },
    )
