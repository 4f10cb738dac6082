package ru.meltara.feature.orders.earnings

import com.aspan.ui.components.error.ContentState

/**
 * Driver earnings screen state.
 */
data class EarningsUiState(
    val screenState: ContentState<EarningsContent> = ContentState.Loading,
)
