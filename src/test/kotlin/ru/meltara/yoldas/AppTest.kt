package ru.meltara.yoldas

import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aspan.ui.UiRes
import com.aspan.ui.auth_onboarding_skip
import com.aspan.ui.auth_otp_confirm
import com.aspan.ui.auth_otp_label
import com.aspan.ui.auth_phone_get_code
import com.aspan.ui.auth_phone_label
import com.aspan.ui.available_orders
import com.aspan.ui.failure_account_suspended
import com.aspan.ui.more
import com.aspan.ui.my_orders
import com.aspan.ui.worker_account_title
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import ru.meltara.grpc.CodeRequest
import ru.meltara.grpc.SignInRequest
import ru.meltara.stub.backend.StubServer

/** The app as the system starts it (YoldasApp, MainActivity), against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(res: StringResource) = runBlocking { getString(res) }

    private fun waitFor(res: StringResource) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(hasText(text(res))).fetchSemanticsNodes().isNotEmpty()
    }

    /** A bottom-bar tab (the screen's title may show the same text). */
    private fun tab(res: StringResource) = compose.onNode(hasText(text(res)) and hasClickAction())

    @Test
    fun startsAtSignInOpensTheShellForAnApprovedWorkerAndReturnsOnALostSession() {
        waitFor(UiRes.string.auth_onboarding_skip)
        compose.onNodeWithText(text(UiRes.string.auth_onboarding_skip)).performClick()
        waitFor(UiRes.string.auth_phone_label)

        compose.onNodeWithText(text(UiRes.string.auth_phone_label)).performTextReplacement(PHONE)
        compose.onNodeWithText(text(UiRes.string.auth_phone_get_code)).performClick()
        waitFor(UiRes.string.auth_otp_label)
        val code = server.backend.outbox.last().text.takeLast(6)
        compose.onNodeWithText(text(UiRes.string.auth_otp_label)).performTextReplacement(code)
        compose.onNodeWithText(text(UiRes.string.auth_otp_confirm)).performClick()

        waitFor(UiRes.string.my_orders)
        tab(UiRes.string.available_orders).assertIsSelected()
        tab(UiRes.string.more).performClick()
        waitFor(UiRes.string.worker_account_title)
        tab(UiRes.string.more).assertIsSelected()

        server.command("suspend $PHONE")
        tab(UiRes.string.my_orders).performClick()
        waitFor(UiRes.string.failure_account_suspended)
        waitFor(UiRes.string.auth_phone_label)
    }

    companion object {
        private const val PHONE = "+79005550101"
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            server = StubServer().start()
            System.setProperty("yoldas.backend", "localhost:${server.port}")
            // The back office has approved this worker, who signed in once before.
            server.operator {
                requestCode(CodeRequest(PHONE, "desk"))
                signIn(SignInRequest(PHONE, outbox.last().text.takeLast(6), "desk"))
                approve(PHONE)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            stopKoin()
            server.stop()
            System.clearProperty("yoldas.backend")
        }
    }
}
