/*
 * Builds the root composable: it picks light or dark theme from the observed appearance mode,
 * then, inside the themed app, installs the connectivity banner, a reconnect refresh collector,
 * the session-lost listener and the navigation host. One file-level coordinator is shared by the
 * session-lost effect and every navigation callback, so sign-in, onboarding, authentication and
 * session-end events all act on the same instance. Any non-null result the coordinator returns
 * from these events is passed to YoldasAppGraph.schedulePrefetch.
 */
package ru.meltara.yoldas

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState

import com.aspan.ui.components.connectivity.BindConnectivity
import com.aspan.ui.components.connectivity.ConnectivityBannerKind
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.theme.AspanThemedApp

import org.koin.compose.koinInject

import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.AppearanceMode
import ru.meltara.domain.model.ConnectivityStatus
import ru.meltara.domain.model.SessionLostCause
import ru.meltara.domain.model.resolveDark
import ru.meltara.domain.usecase.ObserveAppearanceModeUseCase
import ru.meltara.domain.usecase.ObserveConnectivityUseCase
import ru.meltara.domain.usecase.ObserveSessionLostUseCase
import ru.meltara.domain.usecase.RefreshWorkerCacheOnReconnectUseCase

/**
 * A top-level val is created once per process, so recomposing App does not replace the coordinator
 * or lose its state.
 */
private val appCoordinator = YoldasAppCoordinator()

@Composable
fun App() {
    val observeAppearance = koinInject<ObserveAppearanceModeUseCase>()
    // Keyed on the injected use case, the flow is built once rather than on each recomposition.
    // Until it emits, System mode applies.
    val appearanceMode by remember(observeAppearance) { observeAppearance() }
        .collectAsState(initial = AppearanceMode.System)
    val dark = resolveDark(appearanceMode, isSystemInDarkTheme())
    AspanThemedApp(dark) {
        BindAppConnectivity()
        BindOfflineReconnect()
        SessionLostEffect(appCoordinator)
        // The pay-agreement pending flag changes only when a profile is present, and is set to
        // true when the profile has not accepted the agreement. On session end the coordinator is
        // told first, then sensorCore is stopped.
        YoldasNavigationHost(
            coordinator = appCoordinator,
            onSignedInWithOnboarding = { token, withOnboarding, profile ->
                if (profile != null) YoldasAppGraph.setWorkerPayAgreementPending(!profile.payAgreementAccepted)
                appCoordinator.onSignedInWithOnboarding(token, withOnboarding)?.let(YoldasAppGraph::schedulePrefetch)
            },
            onOnboardingCompleted = {
                appCoordinator.onOnboardingCompleted()?.let(YoldasAppGraph::schedulePrefetch)
            },
            onAuthenticated = {
                appCoordinator.onAuthenticated()?.let(YoldasAppGraph::schedulePrefetch)
            },
            onSessionEnded = {
                appCoordinator.onSessionEnded()
                YoldasAppGraph.sensorCore.stopApp()
            },
        )
    }
}

/** Глобальный offline-баннер. */
@Composable
private fun BindAppConnectivity() {
    val observeConnectivity = koinInject<ObserveConnectivityUseCase>()
    // Starting from Online means no banner shows before the first real status arrives.
    val status by remember(observeConnectivity) { observeConnectivity() }
        .collectAsState(initial = ConnectivityStatus.Online)
    // Each status maps one-to-one to a banner kind, and Online maps to no banner at all.
    val bannerKind = when (status) {
        ConnectivityStatus.Online -> ConnectivityBannerKind.None
        ConnectivityStatus.Offline -> ConnectivityBannerKind.Offline
        ConnectivityStatus.Unreachable -> ConnectivityBannerKind.Unreachable
    }
    BindConnectivity(bannerKind)
}

@Composable
private fun BindOfflineReconnect() {
    val refreshWorker = koinInject<RefreshWorkerCacheOnReconnectUseCase>()
    // Runs once while this composable stays in composition and is cancelled when it leaves. The
    // empty collect only keeps the flow active and discards its values.
    LaunchedEffect(Unit) {
        refreshWorker.observe().collect { }
    }
}

/** Реактивный обработчик принудительно прерванной сессии. */
@Composable
private fun SessionLostEffect(coordinator: YoldasAppCoordinator) {
    val observeSessionLost = koinInject<ObserveSessionLostUseCase>()
    val feedback = LocalFeedbackController.current
    // Keyed on Unit, the collector is not restarted on recomposition and keeps the first
    // coordinator it captured.
    LaunchedEffect(Unit) {
        // Expired, AccountSuspended and DeviceBanned each show the matching failure code before
        // onSessionLost runs. SignedOut skips the message.
        observeSessionLost().collect { cause ->
            when (cause) {
                SessionLostCause.Expired -> {
                    feedback.present(AppFailure.SessionExpired.code)
                    coordinator.onSessionLost()
                }
                SessionLostCause.AccountSuspended -> {
                    feedback.present(AppFailure.AccountSuspended.code)
                    coordinator.onSessionLost()
                }
                SessionLostCause.DeviceBanned -> {
                    feedback.present(AppFailure.DeviceBanned.code)
                    coordinator.onSessionLost()
                }
                SessionLostCause.SignedOut -> coordinator.onSessionLost()
            }
        }
    }
}
