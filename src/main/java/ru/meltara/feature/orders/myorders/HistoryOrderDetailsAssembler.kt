/*
 * Gets the history order details view model from Koin, keyed by the order id, and passes it with
 * the coordinator to the screen.
 */
package ru.meltara.feature.orders.myorders

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import ru.meltara.feature.orders.OrdersCoordinator

@Composable
fun HistoryOrderDetailsAssembler(
    orderId: String,
    coordinator: OrdersCoordinator,
) {
    val viewModel: HistoryOrderDetailsViewModel = koinViewModel(parameters = { parametersOf(orderId) })
    HistoryOrderDetailsScreen(
        coordinator,
        viewModel,
    )
}
