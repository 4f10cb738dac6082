/*
 * Checks the Russian-language job time formatters against a fixed now of the 5th at 14:05 UTC:
 * date and clock in a given zone, dispatch time relative to today and tomorrow, and publish time
 * counting minutes, then hours, then showing the date. An epoch of 0L formats as an empty string
 * in each.
 */
package com.aspan.ui.order

import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone as JavaTimeZone
import kotlinx.datetime.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class OrderFormatTest {
    private val saved = JavaTimeZone.getDefault()

    /**
     * The default JVM zone is UTC so that calls passing no zone give the expected clock times;
     * restore puts back the zone saved at construction.
     */
    @Before fun utc() = JavaTimeZone.setDefault(JavaTimeZone.getTimeZone("UTC"))

    @After fun restore() = JavaTimeZone.setDefault(saved)

    private fun at(day: Int, hour: Int, minute: Int = 0): Long =
        ZonedDateTime.of(2025, 3, day, hour, minute, 0, 0, ZoneOffset.UTC).toInstant().toEpochMilli()

    private val now = at(5, 14, 5)

    @Test
    fun dateTimeIsDayMonthAndClockInTheGivenZone() {
        assertEquals("5 марта, 14:05", formatJobDateTime(now, TimeZone.UTC))
        // Moscow is UTC+3, so 14:05 UTC reads 17:05.
        assertEquals("5 марта, 17:05", formatJobDateTime(now, TimeZone.of("Europe/Moscow")))
        assertEquals("", formatJobDateTime(0L))
    }

    @Test
    fun dispatchTimeIsRelativeToNow() {
        assertEquals("Через 25 мин, 14:30", formatJobDispatchAt(at(5, 14, 30), nowEpochMs = now))
        assertEquals("Сегодня, 18:00", formatJobDispatchAt(at(5, 18), nowEpochMs = now))
        // A time already past today still reads as today rather than as a relative count.
        assertEquals("Сегодня, 13:00", formatJobDispatchAt(at(5, 13), nowEpochMs = now))
        assertEquals("Завтра, 09:00", formatJobDispatchAt(at(6, 9), nowEpochMs = now))
        assertEquals("7 марта, 10:00", formatJobDispatchAt(at(7, 10), nowEpochMs = now))
        assertEquals("", formatJobDispatchAt(0L, nowEpochMs = now))
    }

    @Test
    fun publishedTimeCountsMinutesThenHoursThenShowsTheDate() {
        assertEquals("Опубликован только что", formatJobPublishedAt(now - 30_000, now))
        assertEquals("Опубликован 5 мин назад", formatJobPublishedAt(now - 5 * 60_000, now))
        assertEquals("Опубликован 3 ч назад", formatJobPublishedAt(now - 3 * 3_600_000, now))
        assertEquals("Опубликован 3 марта, 12:00", formatJobPublishedAt(at(3, 12), now))
        assertEquals("", formatJobPublishedAt(0L, now))
    }
}
