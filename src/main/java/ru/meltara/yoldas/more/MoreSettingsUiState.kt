/*
 * Holds the settings screen state: whether a logout is running.
 */
package ru.meltara.yoldas.more

data class MoreSettingsUiState(
    val loggingOut: Boolean = false,
)
