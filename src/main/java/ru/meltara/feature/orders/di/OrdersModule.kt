/*
 * Registers Koin factories for the order-feature view models, with each constructor dependency
 * resolved by type through get() when the view model is created. Four factories take an order id
 * and one takes a price, supplied as parameters by whoever requests the view model; the rest need
 * none.
 */
package ru.meltara.feature.orders.di

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

import ru.meltara.feature.orders.active.ActiveOrderViewModel
import ru.meltara.feature.orders.available.AvailableOrdersViewModel
import ru.meltara.feature.orders.completion.OrderCompletionViewModel
import ru.meltara.feature.orders.details.OrderDetailsViewModel
import ru.meltara.feature.orders.earnings.EarningsViewModel
import ru.meltara.feature.orders.myorders.HistoryOrderDetailsViewModel
import ru.meltara.feature.orders.myorders.MyOrdersViewModel
import ru.meltara.feature.orders.myorders.UpcomingOrderDetailsViewModel

/**
 * Koin can inject these view models only if this module is passed to Koin at startup.
 */
val ordersModule = module {
    viewModel {
        // If any of these fifteen get() calls has no matching definition in the graph, creating
        // the view model fails at runtime, not at compile time.
        MyOrdersViewModel(
            getCurrentOrders = get(),
            observeCurrentOrders = get(),
            observeUpcomingOrders = get(),
            getDriverOrders = get(),
            getUpcomingOrders = get(),
            cancelScheduledOrder = get(),
            observeWorkerShift = get(),
            getWorkerShift = get(),
            hasLocationPermission = get(),
            getLocationAccess = get(),
            goOnline = get(),
            goOffline = get(),
            shareLocationSession = get(),
            resolveStartup = get(),
            notificationPermission = get()
        )
    }
    viewModel {
        // This factory shares the shift, location, startup and notification dependencies listed
        // above; whether both screens get the same instances depends on how those types are
        // defined.
        AvailableOrdersViewModel(
            getAvailableOrders = get(),
            observeAvailableOrders = get(),
            acceptOrder = get(),
            rejectOffer = get(),
            observeWorkerShift = get(),
            getWorkerShift = get(),
            hasLocationPermission = get(),
            getLocationAccess = get(),
            goOnline = get(),
            goOffline = get(),
            shareLocationSession = get(),
            resolveStartup = get(),
            recordInbox = get(),
            notificationPermission = get()
        )
    }
    viewModel {
        EarningsViewModel(getDriverEarnings = get())
    }
    // The orderId is the first injection parameter, so callers must request this view model with
    // parametersOf and a String id, for example parametersOf("42") giving orderId "42".
    viewModel { (orderId: String) ->
        OrderDetailsViewModel(
            orderId = orderId,
            getOrder = get(),
            acceptOrder = get(),
            buildRoute = get(),
            observeAvailableOrders = get(),
            getCurrentOrders = get(),
            getUpcomingOrders = get(),
            getHistoryOrder = get(),
            getDriverOrders = get()
        )
    }
    viewModel { (orderId: String) ->
        HistoryOrderDetailsViewModel(
            orderId = orderId,
            getHistoryOrder = get(),
            getDriverOrders = get(),
            buildRoute = get()
        )
    }
    viewModel { (orderId: String) ->
        UpcomingOrderDetailsViewModel(
            orderId = orderId,
            getUpcomingOrders = get(),
            cancelScheduledOrder = get(),
            buildRoute = get()
        )
    }
    // The orderId parameter works as in the order-details factory above, and this view model takes
    // the most dependencies in the module.
    viewModel { (orderId: String) ->
        ActiveOrderViewModel(
            orderId = orderId,
            getCurrentOrders = get(),
            observeCurrentOrders = get(),
            startEnRoute = get(),
            markArrivedAtPickup = get(),
            setPickupEta = get(),
            startTrip = get(),
            markArrivedAtDestination = get(),
            completeOrder = get(),
            rejectAssignment = get(),
            reportNoShow = get(),
            cancelActiveOrder = get(),
            getJobTimeline = get(),
            getClientJob = get(),
            locationRepository = get(),
            buildRoute = get(),
            recordInbox = get()
        )
    }
    // The price arrives as a String parameter and is handed over as is, without parsing.
    viewModel { (price: String) ->
        OrderCompletionViewModel(
            price = price
        )
    }
}
