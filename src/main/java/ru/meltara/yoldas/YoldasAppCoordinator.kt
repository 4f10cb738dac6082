package ru.meltara.yoldas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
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

    /** Key of the signed-in session, handed to the prefetch; null while signed out. */
    private var sessionToken: String? = null
    private var registrationPending = false

    /**
     * Sign-in finished; with [withOnboarding] the worker still goes through registration. The
     * session's token when a prefetch is due, none while registration is pending.
     */
    fun onSignedInWithOnboarding(token: String, withOnboarding: Boolean): String? {
        sessionToken = token
        registrationPending = withOnboarding
        return token.takeUnless { withOnboarding }
    }

    /** Registration finished: the session's token when a prefetch is due. */
    fun onOnboardingCompleted(): String? =
        sessionToken?.takeIf { registrationPending }.also { registrationPending = false }

    /** The main graph opened on a kept session: its token, new if there was none. */
    fun onAuthenticated(): String? {
        if (sessionToken != null) return null
        return UUID.randomUUID().toString().also { sessionToken = it }
    }

    fun onSessionEnded() {
        sessionToken = null
        registrationPending = false
        onSessionLost()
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
