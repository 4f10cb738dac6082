/*
 * Builds the order completion screen. It gets OrderCompletionViewModel from Koin with the input
 * price as its parameter, then hands both the input model and the view model to
 * OrderCompletionScreen.
 */
package ru.meltara.feature.orders.completion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf

/** Получает [OrderCompletionViewModel] и собирает [OrderCompletionScreen]. */
@Composable
fun OrderCompletionAssembler(inputModel: OrderCompletionInputModel) {
    val viewModel: OrderCompletionViewModel = koinViewModel(
        parameters = remember(inputModel) {
            { parametersOf(inputModel.price) }
        },
    )
    OrderCompletionScreen(
        inputModel = inputModel,
        viewModel = viewModel,
    )
}
