/*
 * Adapts YoldasMoreCoordinator to the inbox feature's InboxCoordinator contract: back and settings
 * requests pass straight through, and opened inbox items are routed by action type.
 */
package ru.meltara.yoldas

import ru.meltara.feature.inbox.InboxCoordinator
import ru.meltara.feature.inbox.InboxOpenAction

internal class NavigationRootInboxCoordinator(
    private val moreCoordinator: YoldasMoreCoordinator,
) : InboxCoordinator {
    override fun onBack() = moreCoordinator.onBack()

    override fun openSettings() = moreCoordinator.openNotificationSettings()

    override fun openItem(action: InboxOpenAction) {
        // Each action kind forwards its orderId to the matching order-opening method on the
        // coordinator.
        when (action) {
            is InboxOpenAction.OpenOrderDetails -> moreCoordinator.openOrderDetails(action.orderId)
            is InboxOpenAction.OpenActiveOrder -> moreCoordinator.openActiveOrder(action.orderId)
            is InboxOpenAction.OpenHistoryOrder -> moreCoordinator.openHistoryOrder(action.orderId)
        }
    }
}
