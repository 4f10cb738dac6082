package ru.meltara.yoldas

import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.feature.orders.OrdersCoordinator
import ru.meltara.feature.orders.OrdersRoute
import ru.meltara.navigation.Navigator
import ru.meltara.yoldas.main.YoldasMainRoute

/**
 * Turns order-screen callbacks into navigation; registration steps other than review and
 * verification are handed to the app coordinator.
 */
class YoldasOrdersCoordinator(
    private val app: YoldasAppCoordinator,
    private val navigator: Navigator,
) : OrdersCoordinator {

    override fun onOrderDetails(orderId: String) {
        navigator.navigate(OrdersRoute.Details(orderId))
    }

    override fun onHistoryOrderDetails(orderId: String) {
        openOnMyOrders(OrdersRoute.HistoryDetails(orderId))
    }

    override fun onUpcomingOrderDetails(orderId: String) {
        openOnMyOrders(OrdersRoute.UpcomingDetails(orderId))
    }

    /**
     * Opens [next] on the My Orders tab. A detail of the same type already on top
     * is replaced rather than stacked; the same entry on top is left as is.
     */
    private fun openOnMyOrders(next: OrdersRoute) {
        if (navigator.state.topLevelRoute != OrdersRoute.MyOrders) {
            navigator.navigate(OrdersRoute.MyOrders)
        }
        val top = navigator.state.backStacks[OrdersRoute.MyOrders]?.lastOrNull()
        // A route equal to the top one is left as is, so repeated taps don't push duplicates.
        if (top == next) return
        // With HistoryDetails("a") on top, HistoryDetails("b") replaces it. With UpcomingDetails
        // on top, it is pushed over it instead.
        if (top != null && top::class == next::class) navigator.replace(next) else navigator.navigate(next)
    }

    override fun onOrderAccepted(orderId: String, assignment: OrderAssignment) {
        when (assignment) {
            OrderAssignment.Upcoming -> {
                // Strip the Available stack down to its root, then switch to My Orders.
                clearStack(OrdersRoute.Available)
                navigator.navigate(OrdersRoute.MyOrders)
            }
            OrderAssignment.Current, OrderAssignment.Unspecified -> {
                // From Details the Details entry is replaced by Active in place; from
                // Available or Active the worker is sent to My Orders; otherwise Active is pushed.
                val top = navigator.state.backStacks[navigator.state.topLevelRoute]?.lastOrNull()
                when (top) {
                    is OrdersRoute.Details -> navigator.replace(OrdersRoute.Active(orderId))
                    is OrdersRoute.Available, is OrdersRoute.Active -> navigator.navigate(OrdersRoute.MyOrders)
                    else -> navigator.navigate(OrdersRoute.Active(orderId))
                }
            }
        }
    }

    /**
     * Replaces the active order ([OrdersRoute.Active]) with the completion screen
     * ([OrdersRoute.Completion]).
     */
    override fun onActiveOrderCompleted(orderId: String, price: String) {
        navigator.replace(OrdersRoute.Completion(orderId, price))
    }

    /**
     * Trims both order tabs down to their roots and switches to My Orders.
     */
    override fun onContinueWorking() {
        // Both stacks are trimmed before the switch, so My Orders opens at its root and Available
        // is at its root when revisited.
        clearStack(OrdersRoute.MyOrders)
        clearStack(OrdersRoute.Available)
        navigator.navigate(OrdersRoute.MyOrders)
    }

    /**
     * Trims [root]'s stack down to its tab-root entry; does nothing if the tab has no stack.
     */
    private fun clearStack(root: OrdersRoute) {
        val ordersStack = navigator.state.backStacks[root] ?: return
        // Index 0 is the tab root and is always kept. [Available, Details, Active] becomes
        // [Available].
        while (ordersStack.size > 1) {
            ordersStack.removeLastOrNull()
        }
    }

    override fun onBack() {
        navigator.goBack()
    }

    override fun onRegistrationRequired(step: RegistrationStep) {
        // Review and verification open inside the main shell; any other step goes
        // back to the registration flow.
        when (step) {
            RegistrationStep.Review -> navigator.navigate(YoldasMainRoute.Review)
            RegistrationStep.Verification -> navigator.navigate(YoldasMainRoute.Verification)
            else -> app.showRegistration(step)
        }
    }
}
