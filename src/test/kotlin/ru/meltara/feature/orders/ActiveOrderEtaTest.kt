/*
 * Opens the active order screen over the orders Koin graph, with one arriving order whose pickup
 * ETA lies a set time from now. It taps "Изменить" and checks which ETA preset the change sheet
 * selects.
 */
package ru.meltara.feature.orders

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.MainScope
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.meltara.feature.hostActivity
import org.robolectric.annotation.Config
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.feature.orders.active.ActiveOrderInputModel
import ru.meltara.feature.orders.active.ActiveOrderScreen
import ru.meltara.feature.orders.active.ActiveOrderViewModel
import org.koin.core.parameter.parametersOf

/** Changing the pickup ETA opens the presets with the one nearest to the time left selected. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class ActiveOrderEtaTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity()).around(compose)

    /**
     * Builds a new FakeJobs and Koin graph on each call. The ETA is measured from the current
     * clock, so the time left is etaInMs minus the time the test takes to get there.
     */
    private fun openChangeSheet(etaInMs: Long) {
        val jobs = FakeJobs()
        jobs.current.value = listOf(
            ActiveOrder("o1", OrderType.Taxi, OrderStatus.Arriving, "Абая 1", "Достык 5", "1 500 ₽", pickupEtaEpochMs = System.currentTimeMillis() + etaInMs),
        )
        // MainScope is handed to ordersKoin for ShareLocationSession, and parametersOf("o1") gives
        // the view model its order id.
        val vm = ordersKoin(MainScope(), jobs).get<ActiveOrderViewModel> { parametersOf("o1") }
        compose.setContent { ActiveOrderScreen(ActiveOrderInputModel("o1", RecordingCoordinator()), vm) }
        compose.onNodeWithText("Изменить").performClick()
    }

    @Test
    fun sixMinutesLeftSnapToFive() {
        // 6 min 20 s is 380 000 ms. Among the presets of 0, 5, 10 and 15 minutes, 5 is 80 s away
        // and 10 is 220 s away, so "~5 мин" wins. The extra 20 s keeps the time left above six
        // minutes while the screen opens.
        openChangeSheet(6 * 60_000L + 20_000L)
        compose.onNodeWithText("~5 мин").assertIsSelected()
        compose.onNodeWithText("~10 мин").assertIsNotSelected()
    }

    @Test
    fun aPassedEtaSelectsNoPreset() {
        // The ETA passed ten minutes ago. Not even "Сейчас", the nearest preset, may be selected.
        openChangeSheet(-10 * 60_000L)
        listOf("Сейчас", "~5 мин", "~10 мин", "~15 мин").forEach { compose.onNodeWithText(it).assertIsNotSelected() }
    }
}
