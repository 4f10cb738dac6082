/*
 * Composes App and NavigationRoot inside KoinContext over the Koin instance held by the StandIn
 * rule, which also owns the server both tests use. Each test loads only the modules it needs into
 * standIn.koin before setContent. The first test reads theme colours from text layout results
 * through the textIn matcher, changes the appearance preference directly in SharedPreferences,
 * then stops the server and simulates a lost network to check two banner texts in turn. The second
 * signs a phone in, approves it, and checks that the background-work prompt appears only after the
 * shift goes online.
 */
package ru.meltara.yoldas

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.compose.KoinContext
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import ru.meltara.data.StandIn
import ru.meltara.data.repository.PushDeviceRepositoryImpl
import ru.meltara.domain.di.identityDomainModule
import ru.meltara.domain.di.jobDomainModule
import ru.meltara.domain.di.kernelDomainModule
import ru.meltara.domain.di.locationDomainModule
import ru.meltara.domain.di.workerDomainModule
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.PushAppId
import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.repository.LocationRepository
import ru.meltara.domain.repository.PushDeviceRepository
import ru.meltara.domain.repository.WorkerShiftRepository
import ru.meltara.feature.auth.di.authModule
import ru.meltara.feature.composeHost
import ru.meltara.feature.hostRules
import ru.meltara.feature.orders.FakeLocation
import ru.meltara.feature.orders.FakeNotifications
import ru.meltara.feature.orders.Here
import ru.meltara.feature.orders.di.ordersModule

/** App-wide behaviour (App, NavigationRoot) with the app's Koin modules against the stand-in backend. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class AppWideTest {
    private val compose = composeHost()
    private val standIn = StandIn()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(hostRules(compose))

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // Searches the unmerged tree so text nodes merged into a parent are still matched one by
        // one.
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** A text drawn in [color] (the theme's primary text colour tells light from dark). */
    private fun textIn(color: Color) = SemanticsMatcher("text in $color") { node ->
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout; only the first result's style
        // colour is compared, and nodes without that action never match.
        node.config.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layout)
        layout.firstOrNull()?.layoutInput?.style?.color == color
    }

    @Test
    fun themeFollowsTheAppearanceSettingAndTheBannerShowsUnreachableThenOffline() {
        standIn.koin.loadModules(listOf(kernelDomainModule, identityDomainModule, workerDomainModule, authModule))
        compose.setContent { KoinContext(standIn.koin) { App() } }
        waitFor(textIn(LightPrimaryText))
        assertTrue(compose.onAllNodes(textIn(DarkPrimaryText), useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        // Writes the preference the app reads for appearance; the next wait passes once App
        // recomposes in the dark colours.
        app.getSharedPreferences("yoldas_settings", Context.MODE_PRIVATE).edit().putString("appearance_mode", "Dark").apply()
        waitFor(textIn(DarkPrimaryText))

        standIn.server.stop()
        // Stopping the server while the network still looks available yields the unreachable
        // banner first.
        waitFor(hasText("Сервер недоступен, пробуем подключиться…"))
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Marks the default network inactive and tells every registered callback it was lost, so
        // the banner switches to the no-connection text.
        connectivity.setDefaultNetworkActive(false)
        connectivity.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitFor(hasText("Нет подключения к интернету"))
    }

    @Test
    fun batteryExemptionIsAskedOnceTheShiftIsLive() {
        standIn.koin.loadModules(
            listOf(
                identityDomainModule, jobDomainModule, workerDomainModule, locationDomainModule, ordersModule,
                module {
                    single<LocationRepository> { FakeLocation() }
                    single<NotificationPermissionGateway> { FakeNotifications() }
                    // allowOverride lets these bindings replace ones from the listed modules.
                    single<PushDeviceRepository> { PushDeviceRepositoryImpl(get(), PushAppId.Yoldas, get()) }
                },
            ),
            allowOverride = true,
        )
        val phone = PhoneNumber("79001234567")
        runBlocking { standIn.signIn(phone) }
        // Signing in and approving the digits before setContent lets the composed root open in the
        // shell, showing the offline status.
        standIn.server.command("approve ${phone.digits}")
        compose.setContent { KoinContext(standIn.koin) { NavigationRoot(YoldasAppCoordinator()) } }
        waitFor(hasText("Не на линии"))
        // The background-work text must be absent while the worker is offline.
        assertTrue(compose.onAllNodes(hasText("Работа в фоне")).fetchSemanticsNodes().isEmpty())

        // Goes online through the repository directly with Here, bypassing the UI; getOrThrow
        // fails the test if the result is a failure.
        runBlocking { standIn.koin.get<WorkerShiftRepository>().goOnline(Here).getOrThrow() }
        waitFor(hasText("Работа в фоне"))
    }

    private companion object {
        /**
         * Primary text colours of the light and dark themes, as matched by textIn.
         */
        val LightPrimaryText = Color(0xFF16181D)
        val DarkPrimaryText = Color(0xFFF1F2F5)
    }
}
