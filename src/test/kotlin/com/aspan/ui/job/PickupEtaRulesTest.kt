/*
 * Pins the pickup ETA rules against a fixed clock: the driver's countdown, the shade of the live
 * presence, the delay until the shade next changes, when the shade needs refreshing, and the
 * presence phase for each order status. The boundaries are five minutes before the ETA, where the
 * shade turns Soon, and two minutes after it, where both the display and the shade give up.
 */
package com.aspan.ui.job

import com.aspan.ui.order.DriverPickupEtaDisplay.Expired
import com.aspan.ui.order.DriverPickupEtaDisplay.Now
import com.aspan.ui.order.DriverPickupEtaDisplay.Remaining
import com.aspan.ui.order.driverPickupEtaDisplay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.push.LivePresencePhase
import ru.meltara.domain.push.PickupEtaShade
import ru.meltara.domain.usecase.WorkerLiveSession

class PickupEtaRulesTest {
    /**
     * Every ETA is an offset from this fixed now; an ETA of 0L yields no display and no delay.
     */
    private val now = 1_700_000_000_000L
    private val min = 60_000L

    /**
     * A Busy shift with one taxi order whose status and ETA vary per case.
     */
    private fun session(status: OrderStatus, eta: Long?) = WorkerLiveSession(
        WorkerShiftStatus.Busy,
        WorkerLiveSession.Order("o1", OrderType.Taxi, status, "A", "B", eta),
    )

    @Test
    fun driverDisplayRoundsMinutesUpThenReadsNowForTwoMinutesThenExpires() {
        assertNull(driverPickupEtaDisplay(0L, now))
        assertEquals(Remaining(5), driverPickupEtaDisplay(now + 5 * min, now))
        // Minutes round up: 4 min 1 ms left reads 5, and even 1 ms left reads 1.
        assertEquals(Remaining(5), driverPickupEtaDisplay(now + 4 * min + 1, now))
        assertEquals(Remaining(1), driverPickupEtaDisplay(now + 1, now))
        assertEquals(Now, driverPickupEtaDisplay(now, now))
        // From the ETA until just under two minutes past it the display reads Now; at exactly two
        // minutes it is Expired.
        assertEquals(Now, driverPickupEtaDisplay(now - 2 * min + 1, now))
        assertEquals(Expired, driverPickupEtaDisplay(now - 2 * min, now))
    }

    @Test
    fun shadeIsNormalThenSoonFromFiveMinutesThenLateWhenExpired() {
        fun shade(left: Long) = session(OrderStatus.Arriving, now + left).toLivePresence(now).pickupEtaShade
        assertEquals(PickupEtaShade.Normal, shade(5 * min + 1))
        assertEquals(PickupEtaShade.Soon, shade(5 * min))
        assertEquals(PickupEtaShade.Soon, shade(-2 * min + 1))
        assertEquals(PickupEtaShade.Late, shade(-2 * min))
        assertEquals(PickupEtaShade.None, session(OrderStatus.Arriving, null).toLivePresence(now).pickupEtaShade)
    }

    @Test
    fun shadeDelayReachesTheNextShadeAndEndsWhenLate() {
        // With 10 min left, the next change is Soon at 5 min left, so 5 min away.
        assertEquals(5 * min, pickupEtaShadeDelayMs(now + 10 * min, now))
        // At the Soon boundary the next change is Late, two minutes after the ETA.
        assertEquals(7 * min, pickupEtaShadeDelayMs(now + 5 * min, now))
        // One minute past the ETA, Late is one more minute away; once Late, or with no ETA, no
        // delay is returned.
        assertEquals(min, pickupEtaShadeDelayMs(now - min, now))
        assertNull(pickupEtaShadeDelayMs(now - 2 * min, now))
        assertNull(pickupEtaShadeDelayMs(null, now))
        assertNull(pickupEtaShadeDelayMs(0L, now))
    }

    @Test
    fun shadeRefreshesOnlyOnTheWayToThePickupUntilLate() {
        // Only an order not yet at the pickup and not yet Late keeps refreshing; arrival, lateness
        // or having no order stop it.
        assertTrue(session(OrderStatus.Accepted, now + 10 * min).shouldRefreshPickupEtaShade(now))
        assertFalse(session(OrderStatus.Arriving, now - 2 * min).shouldRefreshPickupEtaShade(now))
        assertFalse(session(OrderStatus.Arrived, now + 10 * min).shouldRefreshPickupEtaShade(now))
        assertFalse(WorkerLiveSession(WorkerShiftStatus.Online, null).shouldRefreshPickupEtaShade(now))
    }

    @Test
    fun presenceFollowsTheOrderPhaseAndDropsTheEtaAfterPickup() {
        assertEquals(LivePresencePhase.Online, WorkerLiveSession(WorkerShiftStatus.Online, null).toLivePresence(now).phase)
        val onTrip = session(OrderStatus.InProgress, now + 10 * min).toLivePresence(now)
        assertEquals(LivePresencePhase.OnTrip, onTrip.phase)
        // Once the trip starts the ETA is dropped even though one was set.
        assertNull(onTrip.pickupEtaEpochMs)
        assertEquals(PickupEtaShade.None, onTrip.pickupEtaShade)
        assertEquals(LivePresencePhase.AtDestination, session(OrderStatus.AwaitingRecipient, null).toLivePresence(now).phase)
    }
}
