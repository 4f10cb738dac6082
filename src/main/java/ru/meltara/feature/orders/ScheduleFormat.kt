package ru.meltara.feature.orders

import com.aspan.ui.order.formatJobDateTime
import kotlinx.datetime.TimeZone

/**
 * Formats a scheduled instant given in epoch milliseconds using [formatJobDateTime].
 *
 * @param epochMs the scheduled instant in epoch milliseconds.
 * @param zone time zone used for formatting.
 */
public fun formatScheduledAt(
    epochMs: Long,
    zone: TimeZone = TimeZone.currentSystemDefault(),
): String = formatJobDateTime(epochMs, zone)
