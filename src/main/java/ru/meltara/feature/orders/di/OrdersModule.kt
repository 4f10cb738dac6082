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
 * Each get() is resolved by type only when its ViewModel is first requested. A missing binding
 * therefore surfaces on opening that screen, not when this module is loaded. The order of
 * definitions in this block has no effect.
 */
val ordersModule = module {
    // The viewModel scope ties each instance to its ViewModelStoreOwner, so state survives
    // configuration changes but is not shared across owners.
    viewModel {
        MyOrdersViewModel(
            getCurrentOrdersUseCase = get(),
            observeCurrentOrdersUseCase = get(),
            observeUpcomingOrdersUseCase = get(),
            getDriverOrdersUseCase = get(),
            getUpcomingOrdersUseCase = get(),
            cancelScheduledOrderUseCase = get(),
            observeWorkerShiftUseCase = get(),
            getWorkerShiftUseCase = get(),
            hasLocationPermissionUseCase = get(),
            getLocationAccessState = get(),
            goOnlineUseCase = get(),
            goOfflineUseCase = get(),
            shareLocationSession = get(),
            resolveStartupDestinationUseCase = get(),
            notificationPermissionGateway = get()
        )
    }
    viewModel {
        AvailableOrdersViewModel(
            getAvailableOrdersUseCase = get(),
            observeAvailableOrdersUseCase = get(),
            acceptOrderUseCase = get(),
            rejectOfferUseCase = get(),
            observeWorkerShiftUseCase = get(),
            getWorkerShiftUseCase = get(),
            hasLocationPermissionUseCase = get(),
            getLocationAccessState = get(),
            goOnlineUseCase = get(),
            goOfflineUseCase = get(),
            shareLocationSession = get(),
            resolveStartupDestinationUseCase = get(),
            recordWorkerInboxUseCase = get(),
            notificationPermissionGateway = get()
        )
    }
    viewModel {
        EarningsViewModel(getDriverEarningsUseCase = get())
    }
    // The order id is read from the first value the caller passes in parametersOf. Requesting this
    // ViewModel with no parameter, or with a non-String first value, fails at resolution time. The
    // same applies to the three id-keyed definitions below.
    viewModel { (orderId: String) ->
        OrderDetailsViewModel(
            orderId = orderId,
            getOrderUseCase = get(),
            acceptOrderUseCase = get(),
            buildRouteUseCase = get(),
            observeAvailableOrdersUseCase = get(),
            getCurrentOrdersUseCase = get(),
            getUpcomingOrdersUseCase = get(),
            getHistoryOrderUseCase = get(),
            getDriverOrdersUseCase = get()
        )
    }
    viewModel { (orderId: String) ->
        HistoryOrderDetailsViewModel(
            orderId = orderId,
            getHistoryOrderUseCase = get(),
            getDriverOrdersUseCase = get(),
            buildRouteUseCase = get()
        )
    }
    viewModel { (orderId: String) ->
        UpcomingOrderDetailsViewModel(
            orderId = orderId,
            getUpcomingOrdersUseCase = get(),
            cancelScheduledOrderUseCase = get(),
            buildRouteUseCase = get()
        )
    }
    viewModel { (orderId: String) ->
        ActiveOrderViewModel(
            orderId = orderId,
            getCurrentOrdersUseCase = get(),
            observeCurrentOrdersUseCase = get(),
            startEnRouteUseCase = get(),
            markArrivedAtPickupUseCase = get(),
            setPickupEtaUseCase = get(),
            startTripUseCase = get(),
            markArrivedAtDestinationUseCase = get(),
            completeOrderUseCase = get(),
            rejectAssignmentUseCase = get(),
            reportNoShowUseCase = get(),
            cancelActiveOrderUseCase = get(),
            getJobTimelineUseCase = get(),
            getClientJobUseCase = get(),
            locationRepository = get(),
            buildRouteUseCase = get(),
            recordWorkerInboxUseCase = get()
        )
    }
    // The price arrives as the caller's String and is handed over unparsed. Any conversion or
    // validation happens inside OrderCompletionViewModel, not here.
    viewModel { (price: String) ->
        OrderCompletionViewModel(
            initialPrice = price
        )
    }
}
