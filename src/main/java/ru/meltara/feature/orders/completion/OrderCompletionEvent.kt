/*
 * Lists the one-shot events of the completion screen; Continue is the only one.
 */
package ru.meltara.feature.orders.completion

sealed interface OrderCompletionEvent {
    data object Continue : OrderCompletionEvent
}
