/*
 * Gets an OrderDetailsViewModel from Koin, with the order id as its constructor parameter, and
 * shows OrderDetailsScreen with that view model and the same input model.
 */
package ru.meltara.feature.orders.details

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun OrderDetailsAssembler(inputModel: OrderDetailsInputModel) {
    val viewModel: OrderDetailsViewModel = koinViewModel {
        parametersOf(inputModel.orderId)
    }

    OrderDetailsScreen(
        inputModel = inputModel,
        viewModel = viewModel,
    )
}
