package ru.meltara.feature.orders.earnings

import androidx.compose.runtime.Composable
import org.koin.compose.viewmodel.koinViewModel

/**
 * Resolves [EarningsViewModel] through Koin and hosts [EarningsScreen].
 */
@Composable
fun EarningsScreenAssembler() {
    // Koin scopes this to the current ViewModelStoreOwner, so recomposition reuses it.
    val viewModel = koinViewModel<EarningsViewModel>()
    EarningsScreen(viewModel)
}
