/*
 * Exercises the auth session against the StandIn rule's Koin container and in-process server: code
 * sign-in, one shared token refresh for concurrent calls, ending the session on a refused refresh
 * or a suspension, keeping it when the backend is unreachable, and freeing refresh waiters when
 * the owning refresh times out. Rejections must clear the session and emit sessionLost with the
 * matching cause, while network faults leave it intact.
 */
package ru.meltara.data

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.meltara.auth.AuthApi
import ru.meltara.auth.AuthTokens
import ru.meltara.data.auth.AuthSessionManagerImpl
import ru.meltara.data.auth.SessionStorage
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.SessionLostCause
import ru.meltara.domain.repository.AuthRepository

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AuthSessionTest {
    @get:Rule
    val standIn = StandIn()

    private val phone = PhoneNumber("79001234567")
    private val auth get() = standIn.koin.get<AuthRepository>()

    @Test
    fun signsInWithTheTextedCodeOnly() = runBlocking {
        assertEquals(60, auth.requestCode(phone).getOrThrow())
        // A wrong code fails and leaves no session; only the code the server texted signs in.
        assertTrue(auth.signIn(phone, "000000").isFailure)
        assertFalse(auth.hasSession())

        auth.signIn(phone, standIn.textedCode()).getOrThrow()
        assertTrue(auth.hasSession())
        // A successful sign-in stores a refresh token, and the profile comes back for the same
        // phone.
        assertTrue(standIn.koin.get<SessionStorage>().getRefreshToken() != null)
        assertEquals(phone, auth.accountProfile().getOrThrow().phone)
    }

    @Test
    fun concurrentCallsShareOneRefresh() = runBlocking {
        // A token this short counts as expired on the device: the calls start with a refresh.
        standIn.server.backend.accessTtlSeconds = 20
        standIn.signIn(phone)
        // Raised back before the calls so the refreshed token is long-lived; six parallel calls
        // then all find the short token expired, and a refresh count of one shows they waited on a
        // single refresh.
        standIn.server.backend.accessTtlSeconds = 900
        val results = (1..6).map { async(Dispatchers.IO) { auth.accountProfile() } }.awaitAll()
        assertTrue(results.all { it.isSuccess })
        assertEquals(1, standIn.server.backend.refreshCount)
    }

    @Test
    fun refusedRefreshEndsTheSession() = runBlocking {
        standIn.signIn(phone)
        // Started undispatched so it is already collecting sessionLost before the failing call
        // emits.
        val lost = async(start = CoroutineStart.UNDISPATCHED) { auth.sessionLost().first() }
        // A month later both tokens have expired on the backend.
        standIn.server.backend.clock = { System.currentTimeMillis() + 31L * 24 * 3600 * 1000 }
        assertEquals(AppFailure.SessionExpired, auth.accountProfile().exceptionOrNull())
        assertEquals(SessionLostCause.Expired, lost.await())
        assertFalse(auth.hasSession())
        // A refused refresh also deletes the stored refresh token.
        assertNull(standIn.koin.get<SessionStorage>().getRefreshToken())
    }

    @Test
    fun suspensionEndsTheSession() = runBlocking {
        standIn.signIn(phone)
        val lost = async(start = CoroutineStart.UNDISPATCHED) { auth.sessionLost().first() }
        standIn.server.command("suspend ${phone.digits}")
        assertEquals(AppFailure.AccountSuspended, auth.accountProfile().exceptionOrNull())
        assertEquals(SessionLostCause.AccountSuspended, lost.await())
        assertFalse(auth.hasSession())
    }

    @Test
    fun anUnreachableBackendKeepsTheSession() = runBlocking {
        standIn.signIn(phone)
        // awaitTermination makes sure the server is fully down before the call, so the failure is
        // a network one and the session stays.
        standIn.server.stop()
        standIn.server.awaitTermination()
        assertEquals(AppFailure.Network, auth.accountProfile().exceptionOrNull())
        assertTrue(auth.hasSession())
    }

    @Test
    fun aRefreshCutShortByATimeoutReleasesItsWaiters() = runBlocking {
        val release = CompletableDeferred<Unit>()
        val api = object : AuthApi {
            override suspend fun refresh(refreshToken: String): Result<AuthTokens> {
                release.await()
                // withTimeout(1) around a call that never finishes throws a timeout, which is a
                // cancellation exception, so this case checks that such a failure inside the
                // owner's refresh still wakes the waiter.
                return withTimeout(1) { awaitCancellation() }
            }
        }
        val manager = AuthSessionManagerImpl("device", api, standIn.koin.get<SessionStorage>())
        manager.establishSession(AuthTokens("access", "refresh", 3600))
        val owner = async(start = CoroutineStart.UNDISPATCHED) { runCatching { manager.refreshToken() } }
        // Started second, this call waits on the refresh the owner already began; the owner is
        // expected to throw and the waiter to get a failed result within five seconds instead of
        // hanging.
        val waiter = async(start = CoroutineStart.UNDISPATCHED) { manager.refreshToken() }
        release.complete(Unit)
        assertTrue(withTimeout(5_000) { waiter.await() }.isFailure)
        assertTrue(owner.await().isFailure)
    }
}
