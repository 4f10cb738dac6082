/*
 * Drives the account-deletion screen against the StandIn backend. A worker is signed in and given
 * a driver profile, and the screen is shown with a coordinator that records its callbacks. Cancel
 * and then delete are clicked. The test then checks that the session ends with SignedOut and that
 * signing in again with the same phone finds no profile.
 */
package ru.meltara.feature.account

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.meltara.data.StandIn
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.SessionLostCause
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.WorkerProfileRepository
import ru.meltara.feature.account.di.accountModule
import ru.meltara.feature.composeHost
import ru.meltara.feature.hostRules

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class DeleteAccountTest {
    private val compose = composeHost()
    private val standIn = StandIn()

    /**
     * StandIn is the outermost rule, so its Koin and backend exist before the host activity is
     * registered and the compose rule launches it, and they are torn down after both.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(hostRules(compose))

    /**
     * Each coordinator callback appends one tag here, so comparing the list checks both which
     * callbacks ran and their order.
     */
    private val calls = mutableListOf<String>()
    private val coordinator = object : AccountCoordinator {
        override fun onDeleteCancelled() { calls += "cancel" }
        override fun onAccountDeleted() { calls += "deleted" }
    }

    @Test
    fun confirmDeletesTheAccountOnTheBackendAndEndsTheSession() {
        // These modules are loaded in the test body, after every rule has run its setup, so
        // standIn.koin already exists.
        loadKoinModules(listOf(identityDomainModule, accountModule))
        val phone = PhoneNumber("79001234567")
        val auth = standIn.koin.get<AuthRepository>()
        val profiles = standIn.koin.get<WorkerProfileRepository>()
        runBlocking {
            standIn.signIn(phone)
            profiles.saveDriverProfile(DriverProfile("Арслан", "Кумуков", null)).getOrThrow()
        }
        // UNDISPATCHED runs the block at once up to its first suspension, so the wait on
        // sessionLost is already in place before the delete click can end the session.
        val lost = CoroutineScope(Dispatchers.IO).async(start = CoroutineStart.UNDISPATCHED) { auth.sessionLost().first() }
        compose.setContent { DeleteAccountAssembler(AccountInputModel(coordinator)) }

        compose.onNodeWithText("Отмена").performClick()
        // Cancel only reports to the coordinator. The delete button is still there for the next
        // click.
        assertEquals(listOf("cancel"), calls)

        compose.onNodeWithText("Удалить").performClick()
        // The view model resumes on the main looper, which Robolectric runs only when told to.
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); "deleted" in calls }
        runBlocking {
            // The timeout turns a session that never ends into a failure rather than a hung test.
            assertEquals(SessionLostCause.SignedOut, withTimeout(5_000) { lost.await() })
            assertFalse(auth.hasSession())
            // The backend has forgotten the worker: signing in again starts a blank one.
            standIn.signIn(phone)
            assertNull(profiles.driverProfile())
        }
    }
}
