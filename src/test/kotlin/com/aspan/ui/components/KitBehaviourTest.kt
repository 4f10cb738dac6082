/*
 * Checks kit behaviour in a Robolectric compose test: a loading, a disabled and an enabled
 * PrimaryButton each record taps into one list, and a network failure presented through the
 * feedback controller must show its message. Busy and disabled buttons are expected to pass their
 * unavailability reason to onUnavailable instead of running onClick.
 */
package com.aspan.ui.components

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aspan.ui.components.button.PrimaryButton
import com.aspan.ui.components.feedback.ButtonUnavailable
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.theme.AspanThemedApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.meltara.feature.hostActivity
import org.robolectric.annotation.Config
import ru.meltara.domain.model.AppFailureCode

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class KitBehaviourTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * hostActivity is the outer rule, so it is set up before the compose rule and torn down after
     * it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity()).around(compose)

    @Test
    fun tapsOnBusyOrDisabledButtonsReportWhyAndFailuresShowTheirMessage() {
        // Typed Any because it collects both the strings from onClick and the ButtonUnavailable
        // reasons from onUnavailable, in click order.
        val taps = mutableListOf<Any>()
        compose.setContent {
            AspanThemedApp(dark = false) {
                val feedback = LocalFeedbackController.current
                // Presented once at first composition; its message is asserted only after the
                // clicks.
                LaunchedEffect(Unit) { feedback.present(AppFailureCode.Network) }
                Column {
                    PrimaryButton("Busy", { taps += "busy" }, loading = true, onUnavailable = { taps += it })
                    PrimaryButton("Off", { taps += "off" }, enabled = false, onUnavailable = { taps += it })
                    PrimaryButton("Go", { taps += "go" }, onUnavailable = { taps += it })
                }
            }
        }
        compose.onNodeWithText("Busy").performClick()
        compose.onNodeWithText("Off").performClick()
        compose.onNodeWithText("Go").performClick()
        assertEquals(listOf(ButtonUnavailable.Loading, ButtonUnavailable.Disabled, "go"), taps)
        // The text expected on screen for AppFailureCode.Network.
        compose.onNodeWithText("Проверьте подключение к интернету").assertExists()
    }
}
