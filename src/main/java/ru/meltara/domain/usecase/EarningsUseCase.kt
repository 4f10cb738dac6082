/*
 * Turns the driver's completed order history into a DriverEarnings summary. invoke reads the
 * history through JobRepository with the injected clock and zone. The companion functions are
 * pure, so they can be called with fixed values. Each figure is parsed by amountOf and printed by
 * formatAmount with a single currency symbol.
 */
package ru.meltara.domain.usecase

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import ru.meltara.domain.model.DriverEarnings
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.EarningsByType
import ru.meltara.domain.model.EarningsEntry
import ru.meltara.domain.model.EarningsPeriod
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.repository.JobRepository

/**
 * Earnings computed from the completed orders: today, this week (from Monday) and this month in
 * the device zone, totals per order type (largest first) and the latest orders. Amounts are read
 * from the price texts ("1 250 ₽") and shown the same way, in the prices' currency.
 */
class GetDriverEarningsUseCase(
    private val jobs: JobRepository,
    private val now: () -> Long = System::currentTimeMillis,
    private val zone: () -> ZoneId = ZoneId::systemDefault,
) {
    suspend operator fun invoke(): Result<DriverEarnings> =
        jobs.driverOrders(DriverOrderHistoryFilter.Completed).map { earnings(it, now(), zone()) }

    companion object {
        const val RecentCount = 20

        fun earnings(orders: List<DriverOrder>, nowMs: Long, zone: ZoneId): DriverEarnings {
            // Only Completed orders count, and an order listed twice under one id is counted once.
            val done = orders.filter { it.status == OrderStatus.Completed }.distinctBy { it.id }
            // The first price that has a currency symbol sets it for every figure; when none has
            // one, rubles are used.
            val currency = done.firstNotNullOfOrNull { currencyOf(it.price) } ?: "₽"
            val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
            // Epoch millis of midnight at the start of that date in the zone, used as a period's
            // lower bound.
            fun since(date: LocalDate) = date.atStartOfDay(zone).toInstant().toEpochMilli()
            fun period(fromMs: Long): EarningsPeriod {
                val amounts = done.filter { it.completedAtEpochMs >= fromMs }.map { amountOf(it.price) }
                val total = amounts.fold(BigDecimal.ZERO, BigDecimal::add)
                // The average is rounded to whole units: amounts 250 and 251 give 501/2 = 250.5,
                // shown as 251.
                val average = if (amounts.isEmpty()) BigDecimal.ZERO else total.divide(BigDecimal(amounts.size), 0, RoundingMode.HALF_UP)
                return EarningsPeriod(formatAmount(total, currency), amounts.size, formatAmount(average, currency))
            }
            // Each period counts from its start with no upper bound: on Wednesday the 10th, the
            // week starts Monday the 8th at 00:00 and the month starts on the 1st.
            return DriverEarnings(
                today = period(since(today)),
                week = period(since(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)))),
                month = period(since(today.withDayOfMonth(1))),
                byType = done.groupBy { it.type }
                    .map { (type, list) -> Triple(type, list.size, list.fold(BigDecimal.ZERO) { sum, o -> sum + amountOf(o.price) }) }
                    .sortedByDescending { it.third }
                    .map { (type, count, amount) -> EarningsByType(type, count, formatAmount(amount, currency)) },
                recent = done.sortedByDescending { it.completedAtEpochMs }.take(RecentCount).map {
                    EarningsEntry(it.id, it.type, it.price, it.pickup, it.destination, it.completedAtEpochMs)
                },
            )
        }

        /** The number in a price text: "1 250,50 ₽" → 1250.50; none → 0. */
        fun amountOf(price: String): BigDecimal {
            // Takes the first run of digits. Plain, no-break and narrow no-break spaces may appear
            // inside it, followed by at most one decimal part after a dot or comma.
            val number = Regex("\\d[\\d\\s\\u00A0\\u202F]*(?:[.,]\\d+)?").find(price)?.value ?: return BigDecimal.ZERO
            // Spaces are dropped and a comma becomes the decimal point, so "1 250,50" parses as
            // 1250.50.
            return BigDecimal(number.filterNot(Char::isWhitespace).replace(',', '.'))
        }

        private fun currencyOf(price: String): String? =
            price.filterNot { it.isDigit() || it.isWhitespace() || it == ',' || it == '.' }.takeIf { it.isNotEmpty() }

        /** Thousands split by spaces, kopecks only when there are any: "1 250 ₽", "99,50 ₽". */
        fun formatAmount(amount: BigDecimal, currency: String): String {
            val scaled = amount.setScale(2, RoundingMode.HALF_UP)
            // Groups digits from the right: 1250 reversed is "0521", chunked into "052" and "1",
            // joined as "052 1" and reversed back to "1 250".
            val whole = scaled.toBigInteger().toString().reversed().chunked(3).joinToString(" ").reversed()
            // The fraction times 100: 1250.50 gives 50, printed as ",50"; 99.05 gives 5, padded to
            // ",05".
            val cents = scaled.remainder(BigDecimal.ONE).movePointRight(2).toInt()
            return if (cents == 0) "$whole $currency" else "$whole,${"%02d".format(cents)} $currency"
        }
    }
}
