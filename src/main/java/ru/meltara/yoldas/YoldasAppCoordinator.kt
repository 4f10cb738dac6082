package ru.meltara.yoldas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.StartupDestination
import ru.meltara.feature.auth.AuthRoute

/**
 * Process-level graph switch for Yoldas.
 */
class YoldasAppCoordinator {
    /**
     * This is Compose state, so composables that read it recompose when it is reassigned. It stays
     * Splash until startup resolves.
     */
    var graph: YoldasGraph by mutableStateOf<YoldasGraph>(YoldasGraph.Splash)
        private set

    fun onStartupResolved(destination: StartupDestination) {
        graph = destination.toGraph()
    }

    fun showAuth(start: AuthRoute) {
        graph = YoldasGraph.Auth(start)
    }
    fun showRegistration(step: RegistrationStep) {
        graph = YoldasGraph.Registration(step)
    }

    /** The approved driver shell. */
    fun showMain() {
        graph = YoldasGraph.Main
    }

    /** On credential loss, switches to the phone auth screen unless auth is already shown. */
    fun onSessionLost() {
        // This when covers every case of the sealed graph. Auth is left unchanged so its current
        // start route is kept.
        when (graph) {
            is YoldasGraph.Auth -> Unit
            YoldasGraph.Splash, is YoldasGraph.Registration, YoldasGraph.Main ->
                showAuth(AuthRoute.Phone)
        }
    }
}
