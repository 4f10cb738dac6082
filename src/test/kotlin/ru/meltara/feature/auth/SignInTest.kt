/*
 * Runs the auth navigation graph in a themed compose host on StandIn's Koin graph and tests three
 * paths. Skipping the intro stores that it was seen. Bad phone numbers are refused before any SMS
 * is sent. The code from the sent SMS signs in after a wrong one is refused. Labels and messages
 * are looked up from the shared UI resources, so the tests follow the current wording. Navigation
 * outside the screens is read from the YoldasAppCoordinator's graph.
 */
package ru.meltara.feature.auth

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aspan.ui.UiRes
import com.aspan.ui.auth_onboarding_skip
import com.aspan.ui.auth_otp_confirm
import com.aspan.ui.auth_otp_invalid
import com.aspan.ui.auth_otp_label
import com.aspan.ui.auth_phone_empty
import com.aspan.ui.auth_phone_get_code
import com.aspan.ui.auth_phone_invalid
import com.aspan.ui.auth_phone_label
import com.aspan.ui.theme.AspanThemedApp
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import ru.meltara.feature.hostActivity
import org.robolectric.annotation.Config
import ru.meltara.data.StandIn
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.di.kernelDomainModule
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.repository.AppPreferencesRepository
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.feature.auth.di.authModule
import ru.meltara.yoldas.AuthNavigationRoot
import ru.meltara.yoldas.YoldasAppCoordinator
import ru.meltara.yoldas.YoldasGraph

/** The auth graph as the app shows it, against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class SignInTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    private val standIn = StandIn()
    private val app = YoldasAppCoordinator()

    /**
     * The order matters. The host activity is registered first, then StandIn starts, then the
     * domain and auth modules are loaded into its Koin. Only after that does the compose rule
     * launch the activity whose screens resolve those dependencies.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hostActivity()).around(standIn).around(object : ExternalResource() {
        override fun before() = standIn.koin.loadModules(listOf(kernelDomainModule, identityDomainModule, workerDomainModule, authModule))
    }).around(compose)

    /**
     * getString suspends, so it runs blocking here; every label and message lookup in these tests
     * goes through this helper.
     */
    private fun text(res: StringResource) = runBlocking { getString(res) }

    /**
     * Starts at the phone step unless a test asks for another route.
     */
    private fun showAuth(start: AuthRoute = AuthRoute.Phone) =
        compose.setContent { AspanThemedApp(dark = false) { AuthNavigationRoot(app, start) } }

    private fun submitPhone(phone: String) {
        compose.onNodeWithText(text(UiRes.string.auth_phone_label)).performTextReplacement(phone)
        compose.onNodeWithText(text(UiRes.string.auth_phone_get_code)).performClick()
    }

    private fun submitCode(code: String) {
        compose.onNodeWithText(text(UiRes.string.auth_otp_label)).performTextReplacement(code)
        compose.onNodeWithText(text(UiRes.string.auth_otp_confirm)).performClick()
    }

    /**
     * Polls for up to 5 seconds until any node shows the text, since the screens change only after
     * asynchronous work.
     */
    private fun waitForText(res: StringResource) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text(res))).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun leavingTheIntroRemembersItAndOpensThePhoneStep() {
        showAuth(AuthRoute.Onboarding)
        compose.onNodeWithText(text(UiRes.string.auth_onboarding_skip)).performClick()
        waitForText(UiRes.string.auth_phone_label)
        // The skip must also have persisted the flag in the preferences repository, not only
        // navigated.
        assertTrue(runBlocking { standIn.koin.get<AppPreferencesRepository>().isOnboardingSeen() })
    }

    @Test
    fun emptyAndMalformedPhonesAreRefusedWithoutAskingForACode() {
        showAuth()
        // Asking for a code while the field is empty gives the empty-phone message.
        compose.onNodeWithText(text(UiRes.string.auth_phone_get_code)).performClick()
        compose.onNodeWithText(text(UiRes.string.auth_phone_empty)).assertExists()
        submitPhone("12-34")
        compose.onNodeWithText(text(UiRes.string.auth_phone_invalid)).assertExists()
        // An empty outbox shows that neither refused number reached the backend.
        assertTrue(standIn.server.backend.outbox.isEmpty())
    }

    @Test
    fun wrongCodeIsRefusedAndTheRightOneSignsInToTheStartupDestination() {
        showAuth()
        // The number is typed in a local format with spaces, brackets and dashes; the SMS shows it
        // normalised to +79001234567.
        submitPhone("8 (900) 123-45-67")
        waitForText(UiRes.string.auth_otp_label)
        val sms = standIn.server.backend.outbox.single()
        assertEquals("+79001234567", sms.phone)
        // The code is taken from the SMS body by keeping only its digits.
        val code = sms.text.filter(Char::isDigit)

        // Of the two fixed codes, whichever differs from the real one is sent, so this attempt is
        // always wrong.
        submitCode(if (code == "111111") "222222" else "111111")
        waitForText(UiRes.string.auth_otp_invalid)
        // A refused code leaves the app graph at Splash.
        assertTrue(app.graph is YoldasGraph.Splash)

        submitCode(code)
        // The graph is no UI state here: idle the main thread so the sign-in can finish.
        compose.waitUntil(5_000) { compose.waitForIdle(); app.graph != YoldasGraph.Splash }
        // A new driver starts registration at the profile.
        assertEquals(YoldasGraph.Registration(RegistrationStep.Profile), app.graph)
        assertTrue(runBlocking { standIn.koin.get<AuthRepository>().hasSession() })
    }
}
