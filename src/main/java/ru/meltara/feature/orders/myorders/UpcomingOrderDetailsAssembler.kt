package ru.meltara.feature.orders.myorders

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import ru.meltara.feature.orders.OrdersCoordinator

/** Собирает экран и VM для назначенного заказа, подставляя [orderId] в параметры Koin. */
@Composable
fun UpcomingOrderDetailsAssembler(orderId: String, coordinator: OrdersCoordinator) {
    // orderId reaches the view model only through Koin parameters, as its single parameter.
    val model = koinViewModel<UpcomingOrderDetailsViewModel> { parametersOf(orderId) }
    UpcomingOrderDetailsScreen(coordinator = coordinator, viewModel = model)
}
