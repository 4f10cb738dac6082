package ru.meltara.yoldas

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aspan.ui.UiRes
import com.aspan.ui.app_yoldas
import com.aspan.ui.components.text.Text
import com.aspan.ui.theme.AspanTheme
import java.util.UUID
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import ru.meltara.domain.model.AccountProfile
import ru.meltara.domain.usecase.GetAccountProfileUseCase
import ru.meltara.domain.usecase.ResolveStartupDestinationUseCase

/**
 * Shows the graph of [coordinator]: the splash until the startup destination is resolved, then the
 * auth, registration or main graph. Graph changes drive the callbacks: leaving auth is a sign-in,
 * registration to main completes onboarding, splash to a signed-in graph keeps a session, and
 * falling back to auth ends the session.
 */
@Composable
internal fun YoldasNavigationHost(
    coordinator: YoldasAppCoordinator,
    onSignedInWithOnboarding: (token: String, withOnboarding: Boolean, profile: AccountProfile?) -> Unit,
    onOnboardingCompleted: () -> Unit,
    onAuthenticated: () -> Unit,
    onSessionEnded: () -> Unit,
) {
    val graph = coordinator.graph
    val getAccountProfile = koinInject<GetAccountProfileUseCase>()
    val previous = remember { arrayOf(graph) }
    LaunchedEffect(graph) {
        val from = previous[0]
        previous[0] = graph
        when {
            from is YoldasGraph.Auth && graph !is YoldasGraph.Auth -> onSignedInWithOnboarding(
                UUID.randomUUID().toString(),
                graph is YoldasGraph.Registration,
                getAccountProfile().getOrNull(),
            )
            from is YoldasGraph.Registration && graph == YoldasGraph.Main -> onOnboardingCompleted()
            from == YoldasGraph.Splash && graph !is YoldasGraph.Auth && graph != YoldasGraph.Splash -> onAuthenticated()
            from !is YoldasGraph.Auth && from != YoldasGraph.Splash && graph is YoldasGraph.Auth -> onSessionEnded()
        }
    }
    key(graph) {
        when (graph) {
            YoldasGraph.Splash -> SplashScreen(coordinator)
            is YoldasGraph.Auth -> AuthNavigationRoot(coordinator, graph.start)
            is YoldasGraph.Registration -> RegistrationNavigationRoot(coordinator, graph.step)
            YoldasGraph.Main -> NavigationRoot(coordinator)
        }
    }
}

/** Resolves where the app starts and hands it to the coordinator. */
@Composable
private fun SplashScreen(coordinator: YoldasAppCoordinator) {
    val resolveStartup = koinInject<ResolveStartupDestinationUseCase>()
    LaunchedEffect(Unit) {
        YoldasAuthCoordinator(coordinator, null).onStartupResolved(resolveStartup())
    }
    Box(Modifier.fillMaxSize().background(AspanTheme.colors.background), contentAlignment = Alignment.Center) {
        Text(stringResource(UiRes.string.app_yoldas), style = AspanTheme.typography.title)
    }
}
