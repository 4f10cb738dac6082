/*
 * Navigation contract for the More section, with one method per destination, three of them keyed
 * by an order id string, plus onBack.
 */
package ru.meltara.yoldas.more

interface MoreCoordinator {
    fun openProfile()
    fun openGeoData()
    fun openNotifications()
    fun openNotificationSettings()
    fun openSupport()
    fun openSettings()
    fun openDeleteAccount()
    fun openNogaiMap()
    fun openAvailableOrders()
    fun openActiveOrder(orderId: String)
    fun openHistoryOrder(orderId: String)
    fun openOrderDetails(orderId: String)
    fun onBack()
}
