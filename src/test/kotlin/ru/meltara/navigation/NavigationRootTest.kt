/*
 * Checks that NavigationRoot renders the entry for the navigator's top route and that a system
 * back press pops it. The SavedStateConfiguration registers both TestRoute keys as polymorphic
 * subclasses of NavKey and is passed to rememberNavigator with the start route and initial stack.
 * The navigator is captured from inside setContent, so the test can later call navigate on the UI
 * thread, see the item entry, then dispatch back through the activity's OnBackPressedDispatcher
 * and see home again.
 */
package ru.meltara.navigation

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.navigation3.runtime.NavKey
import androidx.navigation3.runtime.entryProvider
import androidx.savedstate.serialization.SavedStateConfiguration
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import ru.meltara.feature.hostActivity
import org.robolectric.annotation.Config

@Serializable
private sealed interface TestRoute : NavKey {
    @Serializable data object Home : TestRoute
    @Serializable data class Item(val id: String) : TestRoute
}

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class NavigationRootTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The app's manifest doesn't declare the bare host activity: register it before launch. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity()).around(compose)

    @Test
    fun showsTheTopEntryAndSystemBackGoesBack() {
        // Assigned during composition, so it is only read after setContent has run.
        lateinit var navigator: Navigator
        val config = SavedStateConfiguration {
            serializersModule = SerializersModule {
                polymorphic(NavKey::class) {
                    subclass(TestRoute.Home::class)
                    subclass(TestRoute.Item::class)
                }
            }
        }
        compose.setContent {
            navigator = rememberNavigator(TestRoute.Home, listOf(TestRoute.Home), config)
            NavigationRoot(navigator, entryProvider {
                entry<TestRoute.Home> { Text("home") }
                entry<TestRoute.Item> { Text("item ${it.id}") }
            })
        }
        compose.onNodeWithText("home").assertExists()
        // navigate changes Compose state, so it runs on the UI thread; the following node lookup
        // waits for the UI to settle.
        compose.runOnUiThread { navigator.navigate(TestRoute.Item("7")) }
        compose.onNodeWithText("item 7").assertExists()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("home").assertExists()
    }
}
