/*
 * Holds what the settings screen is built from: a coordinator for going back and the link rows,
 * kept in list order.
 */
package ru.meltara.feature.settings

import org.jetbrains.compose.resources.StringResource

interface SettingsCoordinator {
    fun onBack()
}

/** One link row of the settings screen. */
data class SettingsLinkItem(
    val title: StringResource,
    val onClick: () -> Unit,
)

data class SettingsInputModel(
    val coordinator: SettingsCoordinator,
    val navigationItems: List<SettingsLinkItem>,
)
