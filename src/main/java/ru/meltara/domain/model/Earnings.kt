/*
 * Holds earnings as ready-to-show texts: totals for today, week and month, a split by order type,
 * and recent entries.
 */
package ru.meltara.domain.model

data class DriverEarnings(
    val today: EarningsPeriod,
    val week: EarningsPeriod,
    val month: EarningsPeriod,
    val byType: List<EarningsByType>,
    val recent: List<EarningsEntry>,
)

/**
 * Only orderCount is numeric; amounts arrive already formatted.
 */
data class EarningsPeriod(val amountDisplay: String, val orderCount: Int, val averageDisplay: String)

data class EarningsByType(val type: OrderType, val orderCount: Int, val amountDisplay: String)

data class EarningsEntry(
    val orderId: String,
    val type: OrderType,
    val price: String,
    val pickup: String,
    val destination: String,
    val completedAtEpochMs: Long,
)
