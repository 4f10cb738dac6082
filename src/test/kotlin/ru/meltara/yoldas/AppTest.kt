/*
 * Runs the whole app from MainActivity against StubServer, started once for the class, with its
 * port passed to the app through the yoldas.backend system property. One long test walks the
 * signed-out flow through onboarding, phone and one-time code into the shell, checks the location
 * and notification refusal dialogs, switches tabs, opens an offer from a push intent, and finally
 * lands back on sign-in after the server suspends the worker. Screens are found by resolved string
 * resources, and every wait idles Robolectric's main looper inside waitUntil so queued main-thread
 * work runs before nodes are checked.
 */
package ru.meltara.yoldas

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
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
import com.aspan.ui.cancel
import com.aspan.ui.failure_account_suspended
import com.aspan.ui.more
import com.aspan.ui.my_orders
import com.aspan.ui.orders_accept_order
import com.aspan.ui.orders_go_online
import com.aspan.ui.orders_location_permission_title
import com.aspan.ui.orders_notifications_required_title
import com.aspan.ui.orders_offline
import com.aspan.ui.worker_account_title
import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
import ru.meltara.data.push.PushIntentReader
import ru.meltara.domain.push.WorkerPushType
import ru.meltara.grpc.CodeRequest
import ru.meltara.grpc.SignInRequest
import ru.meltara.stub.backend.StubServer

/** The app as the system starts it (YoldasApp, MainActivity), against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * getString from Compose resources is a suspend function, so it runs blocking to give the same
     * text the UI shows.
     */
    private fun text(res: StringResource) = runBlocking { getString(res) }

    private fun waitFor(res: StringResource) = waitFor(text(res))

    private fun waitFor(text: String) = waitFor(hasText(text))

    /**
     * Polls for up to ten seconds; idling the shadow main looper on each poll lets posted
     * main-thread work advance between checks.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** A bottom-bar tab (the screen's title may show the same text). */
    private fun tab(res: StringResource) = compose.onNode(isTab(res))

    /**
     * hasClickAction narrows the text match to clickable nodes.
     */
    private fun isTab(res: StringResource) = hasText(text(res)) and hasClickAction()

    /**
     * Taps the offline status, waits for the go-online action to appear, then taps it.
     */
    private fun goOnline() {
        waitFor(UiRes.string.orders_offline)
        compose.onNodeWithText(text(UiRes.string.orders_offline)).performClick()
        waitFor(UiRes.string.orders_go_online)
        compose.onNodeWithText(text(UiRes.string.orders_go_online)).performClick()
    }

    /** Waits for the system prompt for [permission] and refuses it. */
    private fun answerSystemPrompt(permission: String) {
        // Waits until the activity's last recorded permission request includes the permission,
        // then answers that request with the same request code and every requested permission
        // denied.
        val activity = shadowOf(compose.activity)
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            activity.lastRequestedPermission?.requestedPermissions?.contains(permission) == true
        }
        val asked = activity.lastRequestedPermission
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(
                asked.requestCode,
                asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
    }

    @Test
    fun startsAtSignInOpensTheShellAndAPushedOfferAndReturnsOnALostSession() {
        waitFor(UiRes.string.auth_onboarding_skip)
        compose.onNodeWithText(text(UiRes.string.auth_onboarding_skip)).performClick()
        waitFor(UiRes.string.auth_phone_label)

        compose.onNodeWithText(text(UiRes.string.auth_phone_label)).performTextReplacement(PHONE)
        compose.onNodeWithText(text(UiRes.string.auth_phone_get_code)).performClick()
        waitFor(UiRes.string.auth_otp_label)
        // The code is the last six characters of the newest message in the server's outbox.
        val code = server.backend.outbox.last().text.takeLast(6)
        compose.onNodeWithText(text(UiRes.string.auth_otp_label)).performTextReplacement(code)
        compose.onNodeWithText(text(UiRes.string.auth_otp_confirm)).performClick()

        waitFor(UiRes.string.my_orders)
        // After sign-in the shell opens on the available orders tab.
        tab(UiRes.string.available_orders).assertIsSelected()
        // The backend says this worker has not accepted the pay agreement yet.
        assertTrue(YoldasAppGraph.payAgreementPending)

        // Going online asks the system for location; a refusal shows the app's denied dialog.
        goOnline()
        answerSystemPrompt(Manifest.permission.ACCESS_FINE_LOCATION)
        waitFor(UiRes.string.orders_location_permission_title)
        compose.onNodeWithText(text(UiRes.string.cancel)).performClick()
        // With location allowed, the system asks for notifications; a refusal shows the app's sheet.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        goOnline()
        // This second attempt starts again from the offline control and now gets past location to
        // the notification request.
        answerSystemPrompt(Manifest.permission.POST_NOTIFICATIONS)
        waitFor(UiRes.string.orders_notifications_required_title)
        compose.onNodeWithText(text(UiRes.string.cancel)).performClick()

        tab(UiRes.string.more).performClick()
        waitFor(UiRes.string.worker_account_title)
        tab(UiRes.string.more).assertIsSelected()

        // A tapped new-offer push opens the offer, whichever tab is shown.
        val orderId = server.command("offer $OFFER") as String
        // Hands the intent straight to PushIntentReader.consume rather than delivering it to the
        // activity.
        PushIntentReader.consume(
            Intent().putExtra(PushIntentReader.EXTRA_TYPE, WorkerPushType.NewOffer.wire)
                .putExtra(PushIntentReader.EXTRA_PUSH_ID, "push-1")
                .putExtra(PushIntentReader.EXTRA_JOB_ID, orderId),
        )
        waitFor(UiRes.string.orders_accept_order)
        // The price 300 from the OFFER JSON is shown with the rouble sign.
        waitFor("300 ₽")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back leaves the offer; a clickable my-orders node means the bottom bar is shown again.
        waitFor(isTab(UiRes.string.my_orders))

        // After the server suspends this phone, tapping My orders leads to the suspended-account
        // message and then back to the phone screen.
        server.command("suspend $PHONE")
        tab(UiRes.string.my_orders).performClick()
        waitFor(UiRes.string.failure_account_suspended)
        waitFor(UiRes.string.auth_phone_label)
    }

    companion object {
        private const val PHONE = "+79005550101"
        private const val OFFER = "{\"type\": \"Taxi\", \"pickup\": \"ул. Тестовая, 1\", \"destination\": \"ул. Пушкина, 25\", " +
            "\"pickupPoint\": {\"lat\": 55.79, \"lon\": 49.12}, \"dropoffPoint\": {\"lat\": 55.80, \"lon\": 49.13}, \"price\": 300}"
        /**
         * Shared across the class: started once in startBackend and stopped once in stopBackend.
         */
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            server = StubServer().start()
            // Set before the rule launches the activity, so the app connects to this server's port
            // on localhost.
            System.setProperty("yoldas.backend", "localhost:${server.port}")
            // The back office has approved this worker, who signed in once before.
            server.operator {
                // Requests a code, signs in with the last six characters of the newest outbox
                // message, and then approves the phone.
                requestCode(CodeRequest(PHONE, "desk"))
                signIn(SignInRequest(PHONE, outbox.last().text.takeLast(6), "desk"))
                approve(PHONE)
            }
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            // Stops the Koin context the app started, then the server, then clears the property.
            stopKoin()
            server.stop()
            System.clearProperty("yoldas.backend")
        }
    }
}
