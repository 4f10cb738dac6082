/*
 * Runs the inbox screen over the worker domain use cases and the StandIn backend, for a signed-in
 * worker. The screen first shows its empty-state text. Then two items are recorded through the use
 * case, the screen lists them, and WorkerInboxFeed marks them read. Tapping the new-offer item
 * hands the coordinator an OpenOrderDetails action for that item's job id. Every wait goes through
 * settle, which runs the Robolectric main looper on each poll.
 */
package ru.meltara.feature.inbox

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aspan.ui.UiRes
import com.aspan.ui.more_notifications_empty_description
import com.aspan.ui.more_notifications_empty_title
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.meltara.data.StandIn
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.domain.usecase.MarkWorkerInboxReadUseCase
import ru.meltara.domain.usecase.ObserveWorkerInboxUseCase
import ru.meltara.domain.usecase.RecordWorkerInboxUseCase
import ru.meltara.feature.composeHost
import ru.meltara.feature.hostRules
import ru.meltara.yoldas.more.WorkerInboxFeed

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class InboxScreenTest {
    private val compose = composeHost()
    private val standIn = StandIn()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(hostRules(compose))

    /**
     * Holds every action the screen opens, in order, for the final assertion.
     */
    private val opened = mutableListOf<InboxOpenAction>()
    private val coordinator = object : InboxCoordinator {
        override fun onBack() = Unit
        override fun openSettings() = Unit
        override fun openItem(action: InboxOpenAction) { opened += action }
    }

    @Test
    fun showsEmptyStateThenListsItemsMarksThemReadAndOpensAnOrder() {
        // Adds the worker domain definitions to the Koin used below before any koin.get resolves a
        // use case.
        loadKoinModules(workerDomainModule)
        runBlocking { standIn.signIn(PhoneNumber("79001234567")) }
        val koin = standIn.koin
        val observe = koin.get<ObserveWorkerInboxUseCase>()
        // The screen reads and marks items through this feed, while the test polls the same
        // observe use case to check the read flags.
        val feed = WorkerInboxFeed(observe, koin.get<MarkWorkerInboxReadUseCase>())
        compose.setContent {
            InboxAssembler(
                InboxInputModel(coordinator, feed, UiRes.string.more_notifications_empty_title, UiRes.string.more_notifications_empty_description),
            )
        }
        // Waits for the empty title's text, so the string of that resource must stay this exact
        // text.
        settle { compose.onAllNodes(hasText("Уведомлений пока нет")).fetchSemanticsNodes().isNotEmpty() }

        val record = koin.get<RecordWorkerInboxUseCase>()
        runBlocking {
            // Two items, 100 000 ms apart. Only o1 is a NewOffer, and the click below expects its
            // id.
            record(WorkerInboxKind.NewOffer, "o1", "Ленина, 1", "Вокзал", "350 ₽", OrderType.Taxi, 1_700_000_000_000)
            record(WorkerInboxKind.OrderAccepted, "o2", "Мира, 5", "Рынок", "420 ₽", OrderType.Taxi, 1_700_000_100_000)
        }
        // Waits for the OrderAccepted item's text, which shows the recorded items have reached the
        // screen.
        settle { compose.onAllNodes(hasText("Заказ назначен")).fetchSemanticsNodes().isNotEmpty() }
        // Shown items are marked read on the backend.
        settle { runBlocking { observe().first().all { it.read } } }

        // This is the NewOffer item recorded for "o1", so the single opened action must be
        // OpenOrderDetails("o1").
        compose.onNodeWithText("Новый заказ").performClick()
        assertEquals(listOf<InboxOpenAction>(InboxOpenAction.OpenOrderDetails("o1")), opened)
    }

    /** Waits running the main looper, where the backend's answers land. */
    private fun settle(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
}
