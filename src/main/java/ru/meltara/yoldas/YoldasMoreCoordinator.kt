/*
 * Turns navigation callbacks from the account, onboarding, map and order screens into calls on one
 * Navigator. Most callbacks either push a route or pop with goBack. Order callbacks first switch
 * to the Orders tab that owns the destination, so it lands on that tab's stack. Stack checks read
 * navigator.state after any earlier step in the same method, so they see that step's result. Saves
 * that need resubmitting lead to Review, then Verification, and onVerificationClosed pops those
 * two screens again.
 */
package ru.meltara.yoldas

import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.feature.account.AccountCoordinator
import ru.meltara.feature.account.AccountRoute
import ru.meltara.feature.driveronboarding.DriverOnboardingCoordinator
import ru.meltara.feature.driveronboarding.account.WorkerAccountCoordinator
import ru.meltara.feature.nogaimap.GeoDataCoordinator
import ru.meltara.feature.nogaimap.NogaiMapCoordinator
import ru.meltara.feature.nogaimap.NogaiMapRoute
import ru.meltara.feature.orders.OrdersRoute
import ru.meltara.navigation.Navigator
import ru.meltara.yoldas.main.YoldasMainRoute
import ru.meltara.yoldas.more.MoreCoordinator

class YoldasMoreCoordinator(
    private val navigator: Navigator,
) : MoreCoordinator,
    WorkerAccountCoordinator,
    DriverOnboardingCoordinator,
    NogaiMapCoordinator,
    GeoDataCoordinator,
    AccountCoordinator {

    override fun openProfile() {
        navigator.navigate(YoldasMainRoute.Profile)
    }

    override fun openEditProfile() {
        navigator.navigate(YoldasMainRoute.ProfileEdit)
    }

    override fun openEditVehicle() {
        navigator.navigate(YoldasMainRoute.Vehicle)
    }

    /**
     * Private, so the only ways in are onReviewEdit and onFixDocuments.
     */
    private fun openDocumentsFromAccount() {
        navigator.navigate(YoldasMainRoute.Documents)
    }

    override fun openResubmitReview() {
        navigator.navigate(YoldasMainRoute.Review)
    }

    override fun openNotifications() {
        navigator.navigate(YoldasMainRoute.Notifications)
    }

    /**
     * Switches to the Orders tab first, then opens the detail on its stack.
     */
    override fun openOrderDetails(orderId: String) {
        // A switch to Available is requested only when another tab is current.
        if (navigator.state.topLevelRoute != OrdersRoute.Available) {
            navigator.navigate(OrdersRoute.Available)
        }
        navigator.navigate(OrdersRoute.Details(orderId))
    }

    override fun openActiveOrder(orderId: String) {
        if (navigator.state.topLevelRoute != OrdersRoute.Available) {
            navigator.navigate(OrdersRoute.Available)
        }
        // The stack is read after the tab switch above, so it is the Available tab's stack. With
        // [Available, Active("a")], a call for "a" does nothing, a call for "b" replaces the top
        // with Active("b"), and with Details on top Active is pushed.
        val ordersStack = navigator.state.backStacks[OrdersRoute.Available]
        val top = ordersStack?.lastOrNull()
        if (top is OrdersRoute.Active && top.orderId == orderId) return
        if (top is OrdersRoute.Active) navigator.replace(OrdersRoute.Active(orderId))
        else navigator.navigate(OrdersRoute.Active(orderId))
    }

    override fun openHistoryOrder(orderId: String) {
        // Switch to the My Orders tab first so the history detail opens on its stack.
        if (navigator.state.topLevelRoute != OrdersRoute.MyOrders) {
            navigator.navigate(OrdersRoute.MyOrders)
        }
        navigator.navigate(OrdersRoute.HistoryDetails(orderId))
    }

    override fun openAvailableOrders() {
        // Does nothing when Available is already the current tab.
        if (navigator.state.topLevelRoute != OrdersRoute.Available) {
            navigator.navigate(OrdersRoute.Available)
        }
    }

    override fun openSupport() {
        navigator.navigate(YoldasMainRoute.Support)
    }

    override fun openSettings() {
        navigator.navigate(YoldasMainRoute.Settings)
    }

    override fun openNotificationSettings() {
        navigator.navigate(YoldasMainRoute.NotificationSettings)
    }

    override fun openDeleteAccount() {
        navigator.navigate(AccountRoute.DeleteConfirm)
    }

    override fun onDeleteCancelled() {
        // Pops the confirmation screen and leaves the user where they were.
        navigator.goBack()
    }

    override fun onAccountDeleted() {
    }

    override fun openNogaiMap() {
        navigator.navigate(YoldasMainRoute.NogaiMap)
    }

    override fun openGeoData() {
        navigator.navigate(NogaiMapRoute.GeoData)
    }

    override fun onBack() {
        navigator.goBack()
    }

    /**
     * Each of the three continue callbacks pops one entry back to whatever screen opened it.
     */
    override fun onProfileContinue() {
        navigator.goBack()
    }

    override fun onVehicleContinue() {
        navigator.goBack()
    }

    override fun onDocumentsContinue() {
        navigator.goBack()
    }

    override fun onProfileSaved(requiresResubmit: Boolean) {
        // When true, Review is pushed on top of the edit screen; when false, the edit screen is
        // popped.
        if (requiresResubmit) openResubmitReview() else navigator.goBack()
    }

    override fun onVehicleSaved(requiresResubmit: Boolean) {
        // As with the profile, a save that needs resubmitting goes to Review.
        if (requiresResubmit) openResubmitReview() else navigator.goBack()
    }

    override fun onRequiresResubmit() {
        openResubmitReview()
    }

    override fun onReviewEdit(step: RegistrationStep) {
        when (step) {
            RegistrationStep.Profile -> openEditProfile()
            RegistrationStep.Vehicle -> openEditVehicle()
            // Documents has no public open method here, so it goes through the private helper.
            RegistrationStep.Documents -> openDocumentsFromAccount()
            // Any other step: just go back.
            else -> navigator.goBack()
        }
    }

    override fun onReviewSubmitted() {
        // Verification is pushed above Review. This leaves the stack ending in Review then
        // Verification, which onVerificationClosed expects.
        navigator.navigate(YoldasMainRoute.Verification)
    }

    override fun onVerificationClosed(status: VerificationStatus) {
        // Pops up to two Verification / Review screens off the current tab's stack.
        // `navigator.state` is read fresh each iteration.
        repeat(2) {
            // For a stack ending [Review, Verification], the first pass pops Verification and the
            // second pops Review. If the top is any other route, that pass pops nothing, so a
            // screen from outside this flow is never removed.
            val top = navigator.state.backStacks[navigator.state.topLevelRoute]?.lastOrNull()
            if (top is YoldasMainRoute.Verification || top is YoldasMainRoute.Review) {
                navigator.goBack()
            }
        }
    }

    /** Opens the document editor from the account section. */
    override fun onFixDocuments() {
        openDocumentsFromAccount()
    }
}
