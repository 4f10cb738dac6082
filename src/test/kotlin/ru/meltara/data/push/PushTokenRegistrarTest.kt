/*
 * Checks that PushTokenRegistrar puts the current FCM token on the stub backend once a worker
 * signs in, swaps it when FCM issues a new one, and removes it at logout. The push modules are
 * loaded into the StandIn's running Koin, and StubFcm supplies the token. Registration runs
 * asynchronously, so the backend's token list is polled until it matches.
 */
package ru.meltara.data.push

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.annotation.Config
import ru.meltara.data.StandIn
import ru.meltara.data.di.identityPushAndroidModule
import ru.meltara.data.repository.PushDeviceRepositoryImpl
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.PushAppId
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.PushDeviceRepository
import ru.meltara.stub.backend.StubBackend
import ru.meltara.stub.firebase.StubFcm

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PushTokenRegistrarTest {
    @get:Rule
    val standIn = StandIn()

    /** The tokens the backend holds for the one worker (the stand-in keeps them to itself). */
    private fun tokens(): List<String> {
        // Reads the stub's private workers map by reflection and reads it under a lock on the
        // backend instance; single() assumes exactly one signed-in worker.
        val workers = StubBackend::class.java.getDeclaredField("workers").apply { isAccessible = true }
            .get(standIn.server.backend) as Map<*, *>
        return synchronized(standIn.server.backend) { (workers.values.single() as StubBackend.Worker).push.map { it.token } }
    }

    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), calling poke on every try, then
     * asserts once more so a timeout reports the last tokens seen.
     */
    private fun eventually(expected: List<String>, poke: () -> Unit = {}) {
        repeat(100) {
            poke()
            if (tokens() == expected) return
            Thread.sleep(50)
        }
        assertEquals(expected, tokens())
    }

    @Test
    fun tokenIsRegisteredAfterSignInFollowsFcmAndIsDroppedAtSignOut() = runBlocking {
        // Added to the container StandIn already started, so the repository gets its three
        // dependencies from the data modules.
        standIn.koin.loadModules(
            listOf(
                identityPushAndroidModule,
                module {
                    single { PushAppId.Yoldas }
                    single<PushDeviceRepository> { PushDeviceRepositoryImpl(get(), get(), get()) }
                },
            ),
        )
        // The token is set before install so the registrar's first read sees fcm-1.
        StubFcm.token = "fcm-1"
        StubFcm.install()
        standIn.koin.get<PushTokenRegistrar>().start()

        standIn.signIn(PhoneNumber("79001112233"))
        eventually(listOf("fcm-1"))
        // FCM issuing a new token (FirebaseMessagingService.onNewToken) replaces it on the backend.
        eventually(listOf("fcm-2")) { PushTokens.onNewToken("fcm-2") }

        standIn.koin.get<AuthRepository>().logout().getOrThrow()
        // Checked once, not polled, so the token must already be gone when logout returns.
        assertEquals(emptyList<String>(), tokens())
    }
}
