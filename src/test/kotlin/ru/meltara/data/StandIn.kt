/*
 * A JUnit rule that, before each test, starts the stub backend and a Koin container with the app's
 * kernel, identity, job and worker data modules plus a GrpcClientConfig aimed at localhost and the
 * stub's port. After the test it stops Koin first, then the server. Tests then sign in through the
 * real AuthRepository, reading the one-time code from the stub's outbox.
 */
package ru.meltara.data

import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.koin.android.ext.koin.androidContext
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import ru.meltara.data.di.identityDataModule
import ru.meltara.data.di.jobDataModule
import ru.meltara.data.di.kernelDataModule
import ru.meltara.data.di.workerDataModule
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.grpc.GrpcClientConfig
import ru.meltara.stub.backend.StubServer

/** The stand-in backend on a free port and the app's data modules pointed at it. */
class StandIn : ExternalResource() {
    lateinit var server: StubServer
    lateinit var koin: Koin

    override fun before() {
        server = StubServer().start()
        // startKoin holds one global container, so after() must stop it before the next test's
        // before() starts another.
        koin = startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(
                kernelDataModule, identityDataModule, jobDataModule, workerDataModule,
                module { single { GrpcClientConfig(host = "localhost", port = server.port) } },
            )
        }.koin
    }

    override fun after() {
        stopKoin()
        server.stop()
    }

    /** Signs in with the code the backend texted. */
    suspend fun signIn(phone: PhoneNumber) {
        val auth = koin.get<AuthRepository>()
        auth.requestCode(phone).getOrThrow()
        auth.signIn(phone, textedCode()).getOrThrow()
    }

    /**
     * Takes the last six characters of the newest outbox message, so the code must sit at the end
     * of the text; last() throws if nothing was sent.
     */
    fun textedCode() = server.backend.outbox.last().text.takeLast(6)
}
