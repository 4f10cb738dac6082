/*
 * Runs the More section's notification settings, settings and support screens under Robolectric
 * against StandIn, with Compose clicking their Russian labels. The rule chain sets StandIn up
 * around the Compose host. signedIn then loads the domain modules into StandIn's Koin and signs a
 * phone in, and show renders each screen inside that Koin. Results are read from the shadow
 * application's started activities or through objects resolved from the same Koin.
 */
package ru.meltara.yoldas.more

import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.meltara.data.StandIn
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.SessionLostCause
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.usecase.GetNotificationPreferencesUseCase
import ru.meltara.feature.composeHost
import ru.meltara.feature.hostRules

/** More > settings, notification settings and support, as the app shows them, against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class MoreJobsTest {
    private val compose = composeHost()
    private val standIn = StandIn()

    /**
     * StandIn is the outer rule, so it is ready before the Compose host rules start and is torn
     * down after they end.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(hostRules(compose))

    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<Application>())

    @Before
    fun signedIn() = runBlocking {
        standIn.koin.loadModules(listOf(identityDomainModule, workerDomainModule))
        standIn.signIn(PhoneNumber("79001234567"))
    }

    /**
     * KoinContext makes the screen resolve its dependencies from StandIn's Koin, the one the tests
     * read state through.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent { KoinContext(standIn.koin, content) }

    /** Waits running the main looper, where the backend's answers land. */
    private fun settle(condition: () -> Boolean) =
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    @Test
    fun notificationSettings_permissionOpensSystemSettingsAndNewOrdersPushIsSavedOnTheBackend() {
        show { NotificationSettingsScreen(onBack = {}) }
        compose.onNodeWithText("Разрешить уведомления").performClick()
        // Wait until an activity has been recorded; nextStartedActivity on the next line takes it
        // off the shadow's queue.
        settle { app.peekNextStartedActivity() != null }
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.nextStartedActivity.action)

        settle { compose.onAllNodes(hasText("Новые заказы")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Новые заказы").performClick()
        val prefs = standIn.koin.get<GetNotificationPreferencesUseCase>()
        // The click is expected to switch new-order pushes off, so polling ends once the saved
        // value reads false; a failed read throws out of the wait through getOrThrow.
        settle { runBlocking { !prefs().getOrThrow().newAvailableOrdersEnabled } }
    }

    @Test
    fun settings_logoutEndsTheSession() {
        val auth = standIn.koin.get<AuthRepository>()
        // UNDISPATCHED starts collecting on this thread at once, so the listener is in place
        // before the logout click and its first emission is caught.
        val lost = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { auth.sessionLost().first() }
        show { MoreSettingsScreen(onBack = {}, onOpenGeoData = {}, onOpenNotificationSettings = {}, onOpenDeleteAccount = {}) }
        compose.onNodeWithText("Выйти").performClick()
        settle { lost.isCompleted }
        runBlocking {
            assertEquals(SessionLostCause.SignedOut, lost.await())
            assertFalse(auth.hasSession())
        }
    }

    @Test
    fun support_opensAMailtoLink() {
        show { MoreSupportScreen(onBack = {}) }
        compose.onNodeWithText("Написать в поддержку").performClick()
        // No wait here; with no started activity the safe calls give null and the assertion fails.
        assertEquals("mailto", app.nextStartedActivity?.data?.scheme)
    }
}
