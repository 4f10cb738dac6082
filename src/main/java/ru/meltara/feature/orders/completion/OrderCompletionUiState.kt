/*
 * Holds the price string that the completion screen shows twice.
 */
package ru.meltara.feature.orders.completion

data class OrderCompletionUiState(
    val price: String,
)
