/*
 * Renders SettingsScreenAssembler in a Compose test host with a recording coordinator and two link
 * items, then checks that the content slot appears and that tapping each link and the back control
 * reaches its own callback. Every callback appends a tag to one shared list, so the final
 * assertion checks both that each callback fired and the order of the taps.
 */
package ru.meltara.feature.settings

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aspan.ui.UiRes
import com.aspan.ui.geo_data_menu
import com.aspan.ui.more_notifications
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.meltara.feature.composeHost
import ru.meltara.feature.hostRules

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SettingsScreenTest {
    private val compose = composeHost()

    @get:Rule
    val rules = hostRules(compose)

    @Test
    fun linksAndBackCallBackAndTheSlotShows() {
        val calls = mutableListOf<String>()
        val input = SettingsInputModel(
            coordinator = object : SettingsCoordinator {
                override fun onBack() { calls += "back" }
            },
            navigationItems = listOf(
                SettingsLinkItem(UiRes.string.more_notifications) { calls += "notifications" },
                SettingsLinkItem(UiRes.string.geo_data_menu) { calls += "geo" },
            ),
        )
        compose.setContent { SettingsScreenAssembler(input) { Text("slot") } }

        compose.onNodeWithText("slot").assertExists()
        // Links are found by their displayed text, so these strings must match what
        // more_notifications and geo_data_menu resolve to. The back control is found by its
        // content description instead.
        compose.onNodeWithText("Уведомления").performClick()
        compose.onNodeWithText("Офлайн-карты").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        // Only a click that reached the matching lambda adds its tag, so a missing or miswired
        // callback changes this list.
        assertEquals(listOf("notifications", "geo", "back"), calls)
    }
}
