/*
 * Gets an ActiveOrderViewModel from Koin, built with the order id, and shows ActiveOrderScreen
 * with it and the input model.
 */
package ru.meltara.feature.orders.active

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

@Composable
fun ActiveOrderAssembler(inputModel: ActiveOrderInputModel) {
    // The parameters lambda is rebuilt only when inputModel changes.
    val viewModel = koinViewModel<ActiveOrderViewModel>(parameters = remember(inputModel) { { parametersOf(inputModel.orderId) } })
    ActiveOrderScreen(inputModel = inputModel, viewModel = viewModel)
}
