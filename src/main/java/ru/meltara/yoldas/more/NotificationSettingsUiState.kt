/*
 * Notification preferences state: starts loading, option enabled, no update pending.
 */
package ru.meltara.yoldas.more

data class NotificationSettingsUiState(
    val prefsLoading: Boolean = true,
    val newAvailableOrdersEnabled: Boolean = true,
    val prefsUpdating: Boolean = false,
)
