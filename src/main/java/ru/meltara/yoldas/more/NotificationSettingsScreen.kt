/*
 * Renders the notification settings form with two switches. The first mirrors the operating
 * system's notification permission, and the second holds the new-orders push preference owned by
 * NotificationSettingsViewModel. The permission switch keeps its value in local Compose state.
 * That value is re-read from NotificationPermissionGateway when the screen starts and on each
 * resume, and the switch can only send the user to system settings. The preference switch reads
 * the view model's state and forwards each change to onNewOrdersToggle. Failure events from the
 * view model are collected apart from the UI and shown through the shared feedback controller.
 */
package ru.meltara.yoldas.more

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.aspan.ui.UiRes
import com.aspan.ui.components.feedback.LocalFeedbackController
import com.aspan.ui.components.feedback.present
import com.aspan.ui.components.selection.SwitchRow
import com.aspan.ui.components.text.Text
import com.aspan.ui.components.toolbar.CollapsingTitleMode
import com.aspan.ui.layout.CollapsingFormScreen
import com.aspan.ui.settings_new_orders_push_subtitle
import com.aspan.ui.settings_new_orders_push_title
import com.aspan.ui.settings_notifications_allow
import com.aspan.ui.settings_notifications_allow_subtitle
import com.aspan.ui.settings_notifications_title
import com.aspan.ui.settings_notifications_yoldas_body

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import ru.meltara.domain.push.NotificationPermissionGateway
import ru.meltara.domain.push.isGranted
import ru.meltara.domain.usecase.GetNotificationPreferencesUseCase
import ru.meltara.domain.usecase.UpdateNotificationPreferencesUseCase

/**
 * Dependencies default to Koin injection. The viewModel factory lambda runs only when no stored
 * instance exists, so getPrefs and updatePrefs reach the view model only on its first creation.
 */
@Composable
fun NotificationSettingsScreen(
    onBack: () -> Unit,
    getPrefs: GetNotificationPreferencesUseCase = koinInject(),
    updatePrefs: UpdateNotificationPreferencesUseCase = koinInject(),
    permission: NotificationPermissionGateway = koinInject(),
    viewModel: NotificationSettingsViewModel = viewModel { NotificationSettingsViewModel(getPrefs, updatePrefs) },
) {
    val state by viewModel.state.collectAsState()
    // One-off failures come through this separate flow rather than through state, so each failure
    // is presented once and not on every recomposition.
    NotificationSettingsEventHandler(viewModel.events)

    // System toggle = OS permission state, read on load and on resume from system settings.
    var systemGranted by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when the screen leaves composition, which bounds the
    // permission reads and the settings launch.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // This runs on first composition and again only if a different gateway instance is passed in.
    LaunchedEffect(permission) {
        scope.launch { systemGranted = isGranted(permission.currentStatus()) }
    }
    // Keying on both the lifecycle owner and the gateway replaces the observer whenever either
    // changes, so stale instances are never observed.
    DisposableEffect(lifecycleOwner, permission) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // For example, a user grants permission in system settings and comes back. The
                // ON_RESUME event then re-reads the status, and the switch turns on.
                scope.launch { systemGranted = isGranted(permission.currentStatus()) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps a left screen from receiving resume events or
        // stacking duplicate observers.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    CollapsingFormScreen(
        title = stringResource(UiRes.string.settings_notifications_title),
        modifier = Modifier.fillMaxSize(),
        onBack = onBack,
        titleMode = CollapsingTitleMode.Collapsed,
    ) {
        Text(
            text = stringResource(UiRes.string.settings_notifications_yoldas_body),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        )
        SwitchRow(
            title = stringResource(UiRes.string.settings_notifications_allow),
            subtitle = stringResource(UiRes.string.settings_notifications_allow_subtitle),
            checked = systemGranted,
            onCheckedChange = { wantEnabled ->
                scope.launch {
                    // The status is read fresh here rather than taken from systemGranted, which
                    // only updates on load and resume.
                    val current = isGranted(permission.currentStatus())
                    // For example, if the switch is off, the user taps it on and the OS already
                    // reports it granted, nothing opens. Settings open only when the request and
                    // the real status differ.
                    if (wantEnabled != current) {
                        // The OS owns this permission, so it can only be changed in system settings
                        permission.openSystemSettings()
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
        )
        // Hiding the row while preferences load keeps the default newAvailableOrdersEnabled value
        // from briefly showing as the user's choice.
        if (!state.prefsLoading) {
            SwitchRow(
                title = stringResource(UiRes.string.settings_new_orders_push_title),
                subtitle = stringResource(UiRes.string.settings_new_orders_push_subtitle),
                checked = state.newAvailableOrdersEnabled,
                onCheckedChange = viewModel::onNewOrdersToggle,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
    }
}

@Composable
private fun NotificationSettingsEventHandler(
    events: Flow<NotificationSettingsEvent>,
) {
    val feedback = LocalFeedbackController.current
    LaunchedEffect(events) {
        // Collection runs for as long as the handler stays composed. Each Failed event passes its
        // failure code to the feedback controller.
        events.collect { event ->
            when (event) {
                is NotificationSettingsEvent.Failed -> feedback.present(event.failure.code)
            }
        }
    }
}
