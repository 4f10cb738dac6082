/*
 * One row of the More menu: a localized title resource and its click action.
 */
package ru.meltara.yoldas.more

import org.jetbrains.compose.resources.StringResource

internal data class MoreMenuItem(
    val title: StringResource,
    val onClick: () -> Unit,
)
