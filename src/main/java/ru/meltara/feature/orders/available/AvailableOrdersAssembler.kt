/*
 * Resolves the view model through Koin and hands it, with the caller's inputs, to
 * AvailableOrdersScreen for rendering.
 */
package ru.meltara.feature.orders.available

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel

/**
 * Entry point for the `available_orders` surface.
 */
@Composable
fun AvailableOrdersScreenAssembler(
    inputModel: AvailableOrdersInputModel,
) {
    val vm: AvailableOrdersViewModel = koinViewModel()
    AvailableOrdersScreen(inputModel, vm)
}
