/*
 * Wraps loaded driver earnings with a refreshing flag that defaults to false.
 */
package ru.meltara.feature.orders.earnings

import ru.meltara.domain.model.DriverEarnings

data class EarningsContent(
    val earnings: DriverEarnings,
    val refreshing: Boolean = false,
)
