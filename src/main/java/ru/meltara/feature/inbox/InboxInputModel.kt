/*
 * The inbox's inputs: navigation callbacks, the item feed, and the two strings of the empty state.
 */
package ru.meltara.feature.inbox

import org.jetbrains.compose.resources.StringResource

interface InboxCoordinator {
    fun onBack()

    /** Opens the notification settings. */
    fun openSettings()

    fun openItem(action: InboxOpenAction)
}

data class InboxInputModel(
    val coordinator: InboxCoordinator,
    val feed: InboxFeed,
    val emptyTitle: StringResource,
    val emptyDescription: StringResource,
)
