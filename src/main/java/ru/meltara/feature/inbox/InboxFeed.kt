package ru.meltara.feature.inbox

import com.aspan.ui.order.OrderTypeUi
import kotlinx.coroutines.flow.Flow
import org.jetbrains.compose.resources.StringResource

/** What tapping an inbox item opens: the order screen that fits its kind. */
sealed interface InboxOpenAction {
    data class OpenOrderDetails(val orderId: String) : InboxOpenAction
    data class OpenActiveOrder(val orderId: String) : InboxOpenAction
    data class OpenHistoryOrder(val orderId: String) : InboxOpenAction
}

/** One inbox entry about an order; [action] is null when there is nothing to open. */
data class InboxItemUi(
    val id: String,
    val jobId: String?,
    val orderType: OrderTypeUi,
    val pickup: String,
    val destination: String,
    val price: String,
    val kindTitle: StringResource,
    val createdAtEpochMs: Long,
    val read: Boolean,
    val action: InboxOpenAction?,
)

/** The inbox's source: its items, newest state on each emission, and marking them read. */
interface InboxFeed {
    fun observe(): Flow<List<InboxItemUi>>
    suspend fun markRead(ids: List<String>)
}
