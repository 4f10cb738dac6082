package ru.meltara.feature.inbox

import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aspan.ui.UiRes
import com.aspan.ui.more_notifications_empty_description
import com.aspan.ui.more_notifications_empty_title
import com.aspan.ui.order.OrderTypeUi
import com.aspan.ui.worker_inbox_accepted_title
import com.aspan.ui.worker_inbox_new_offer_title
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.meltara.feature.composeHost
import ru.meltara.feature.hostRules

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class InboxScreenTest {
    private val compose = composeHost()

    @get:Rule
    val rules = hostRules(compose)

    private val items = MutableStateFlow(
        listOf(
            item("NewOffer:o1", UiRes.string.worker_inbox_new_offer_title, "Ленина, 1", read = false, InboxOpenAction.OpenOrderDetails("o1")),
            item("OrderAccepted:o2", UiRes.string.worker_inbox_accepted_title, "Мира, 5", read = true, InboxOpenAction.OpenActiveOrder("o2")),
        ),
    )
    private val marked = mutableListOf<List<String>>()
    private val opened = mutableListOf<InboxOpenAction>()

    private val feed = object : InboxFeed {
        override fun observe() = items
        override suspend fun markRead(ids: List<String>) {
            marked += ids
            items.update { list -> list.map { if (it.id in ids) it.copy(read = true) else it } }
        }
    }

    private val coordinator = object : InboxCoordinator {
        override fun onBack() = Unit
        override fun openSettings() = Unit
        override fun openItem(action: InboxOpenAction) { opened += action }
    }

    @Test
    fun listsItemsMarksShownOnesReadOpensAnOrderAndShowsEmptyState() {
        compose.setContent {
            InboxAssembler(
                InboxInputModel(
                    coordinator, feed,
                    UiRes.string.more_notifications_empty_title,
                    UiRes.string.more_notifications_empty_description,
                ),
            )
        }
        compose.onNodeWithText("Заказ назначен").assertExists()
        compose.waitUntil { items.value.all { it.read } }
        assertEquals(listOf(listOf("NewOffer:o1")), marked)

        compose.onNodeWithText("Новый заказ").performClick()
        assertEquals(listOf<InboxOpenAction>(InboxOpenAction.OpenOrderDetails("o1")), opened)

        items.value = emptyList()
        compose.onNodeWithText("Уведомлений пока нет").assertExists()
        assertTrue(marked.size == 1)
    }

    private fun item(id: String, title: org.jetbrains.compose.resources.StringResource, pickup: String, read: Boolean, action: InboxOpenAction) =
        InboxItemUi(id, id.substringAfter(':'), OrderTypeUi.Taxi, pickup, "Вокзал", "350 ₽", title, 1_700_000_000_000, read, action)
}
