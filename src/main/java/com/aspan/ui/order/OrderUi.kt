@file:OptIn(ExperimentalTime::class)

package com.aspan.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.aspan.ui.UiRes
import com.aspan.ui.components.text.Text
import com.aspan.ui.order_type_delivery
import com.aspan.ui.order_type_package
import com.aspan.ui.order_type_taxi
import com.aspan.ui.order_type_unknown
import com.aspan.ui.theme.AspanTheme
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.delay
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.compose.resources.stringResource

enum class OrderTypeUi { Taxi, Package, Delivery, Unknown }

enum class JobTimelineAudience { Driver }

@Composable
fun OrderTypeBadge(type: OrderTypeUi) {
    val colors = AspanTheme.colors
    val (label, tint) = when (type) {
        OrderTypeUi.Taxi -> UiRes.string.order_type_taxi to colors.brand
        OrderTypeUi.Package -> UiRes.string.order_type_package to colors.info
        OrderTypeUi.Delivery -> UiRes.string.order_type_delivery to colors.success
        OrderTypeUi.Unknown -> UiRes.string.order_type_unknown to colors.tertiaryText
    }
    Text(
        text = stringResource(label),
        modifier = Modifier
            .clip(RoundedCornerShape(AspanTheme.radius.md))
            .background(tint.copy(alpha = 0.16f))
            .padding(horizontal = AspanTheme.spacing.sm, vertical = AspanTheme.spacing.xs),
        style = AspanTheme.typography.caption,
        color = colors.primaryText,
    )
}

@Composable
fun OrderPriceText(price: String) {
    Text(price, style = AspanTheme.typography.title.copy(fontWeight = FontWeight.Bold), color = AspanTheme.colors.primaryText)
}

// ---- Dates and times (plain functions: also used outside composition) ----

private val MONTHS = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

private fun Long.local(zone: TimeZone): LocalDateTime = Instant.fromEpochMilliseconds(this).toLocalDateTime(zone)

private fun LocalDateTime.clock(): String = "%02d:%02d".format(hour, minute)

/** "14:05" in the device's time zone. */
internal fun formatClock(epochMs: Long): String = epochMs.local(TimeZone.currentSystemDefault()).clock()

/** "5 марта, 14:30"; blank for an unset (zero or negative) time. */
fun formatJobDateTime(epochMs: Long, zone: TimeZone = TimeZone.currentSystemDefault()): String {
    if (epochMs <= 0L) return ""
    val t = epochMs.local(zone)
    return "${t.date.day} ${MONTHS[t.month.ordinal]}, ${t.clock()}"
}

/**
 * When a scheduled order is dispatched, relative to now: "Через 25 мин, 14:30" within the hour,
 * "Сегодня, 14:30", "Завтра, 09:00", otherwise the date as [formatJobDateTime] gives it.
 */
fun formatJobDispatchAt(scheduledAtEpochMs: Long, nowEpochMs: Long = System.currentTimeMillis()): String {
    if (scheduledAtEpochMs <= 0L) return ""
    val zone = TimeZone.currentSystemDefault()
    val at = scheduledAtEpochMs.local(zone)
    val now = nowEpochMs.local(zone)
    val left = scheduledAtEpochMs - nowEpochMs
    val days = now.date.daysUntil(at.date)
    return when {
        left in 1..<MINUTE * 60 -> "Через ${ceilMinutes(left)} мин, ${at.clock()}"
        days == 0 -> "Сегодня, ${at.clock()}"
        days == 1 -> "Завтра, ${at.clock()}"
        else -> formatJobDateTime(scheduledAtEpochMs, zone)
    }
}

/** How long ago an offer was published: "Опубликован только что / 5 мин назад / 3 ч назад / 5 марта, 14:30". */
fun formatJobPublishedAt(createdAtEpochMs: Long, nowEpochMs: Long): String {
    if (createdAtEpochMs <= 0L) return ""
    val ago = nowEpochMs - createdAtEpochMs
    val whenText = when {
        ago < MINUTE -> "только что"
        ago < MINUTE * 60 -> "${ago / MINUTE} мин назад"
        ago < MINUTE * 60 * 24 -> "${ago / (MINUTE * 60)} ч назад"
        else -> formatJobDateTime(createdAtEpochMs)
    }
    return "Опубликован $whenText"
}

private fun kotlinx.datetime.LocalDate.daysUntil(other: kotlinx.datetime.LocalDate): Int =
    (other.toEpochDays() - toEpochDays()).toInt()

// ---- Ticking clock ----

internal const val MINUTE = 60_000L

private fun ceilMinutes(ms: Long): Int = ((ms + MINUTE - 1) / MINUTE).toInt()

private val LocalTickingNow = compositionLocalOf<State<Long>?> { null }

/** One shared clock for a list: [rememberNowEpochMs] below reads it instead of ticking itself. */
@Composable
fun ProvideTickingNowEpochMs(content: @Composable () -> Unit) {
    val now = produceState(System.currentTimeMillis()) {
        while (true) {
            delay(30_000)
            value = System.currentTimeMillis()
        }
    }
    CompositionLocalProvider(LocalTickingNow provides now, content = content)
}

/** The current time, renewed when the whole minutes left until [targetEpochMs] change (at least every minute). */
@Composable
fun rememberNowEpochMs(targetEpochMs: Long): Long {
    LocalTickingNow.current?.let { return it.value }
    val now by produceState(System.currentTimeMillis(), targetEpochMs) {
        while (true) {
            value = System.currentTimeMillis()
            delay(Math.floorMod(targetEpochMs - value - 1, MINUTE) + 1)
        }
    }
    return now
}

// ---- Pickup ETA ----

/** What the driver is told about the pickup time they promised. */
sealed interface DriverPickupEtaDisplay {
    /** [minutes] left, rounded up. */
    data class Remaining(val minutes: Int) : DriverPickupEtaDisplay
    /** The promised moment has come (for up to [PICKUP_ETA_NOW_WINDOW_MS]). */
    data object Now : DriverPickupEtaDisplay
    data object Expired : DriverPickupEtaDisplay
}

/** How long after the promised moment the ETA still reads "now" before it counts as expired. */
internal const val PICKUP_ETA_NOW_WINDOW_MS = 2 * MINUTE

/** The ETA as shown at [nowEpochMs]; null when no ETA is set (zero or negative). */
fun driverPickupEtaDisplay(pickupEtaEpochMs: Long, nowEpochMs: Long): DriverPickupEtaDisplay? {
    if (pickupEtaEpochMs <= 0L) return null
    val left = pickupEtaEpochMs - nowEpochMs
    return when {
        left > 0 -> DriverPickupEtaDisplay.Remaining(ceilMinutes(left))
        left > -PICKUP_ETA_NOW_WINDOW_MS -> DriverPickupEtaDisplay.Now
        else -> DriverPickupEtaDisplay.Expired
    }
}
