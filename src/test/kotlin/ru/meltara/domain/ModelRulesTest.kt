/*
 * Plain unit tests for domain model rules: mapping throwables to AppFailure, the
 * location-permission gate, the registration resume step, the map target point for an order,
 * cancel details, license plate normalizing and formatting, and phone number parsing. Each test
 * calls the rule directly with hand-built values, so no coroutines or fakes are involved.
 */
package ru.meltara.domain

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.ClientJob
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.JobActor
import ru.meltara.domain.model.JobTimelineEvent
import ru.meltara.domain.model.LocationAccessAdvance
import ru.meltara.domain.model.LocationAccessState
import ru.meltara.domain.model.LocationAccessStep
import ru.meltara.domain.model.LocationPermission
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.RegistrationProgress
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.asAppFailure
import ru.meltara.domain.model.cancelDetails
import ru.meltara.domain.model.formatLicensePlateDisplay
import ru.meltara.domain.model.formatLicensePlateTyping
import ru.meltara.domain.model.normalizeLicensePlate
import ru.meltara.domain.model.targetPoint

class ModelRulesTest {
    @Test
    fun failuresMapThroughTheCauseChain() {
        // An AppFailure maps to itself.
        assertEquals(AppFailure.NotFound, AppFailure.NotFound.asAppFailure())
        // The failure sits two causes deep and is still found, so asAppFailure walks the whole
        // cause chain.
        assertEquals(AppFailure.FieldLocked, RuntimeException(IllegalStateException(AppFailure.FieldLocked)).asAppFailure())
        // An IOException anywhere in the chain becomes Network.
        assertEquals(AppFailure.Network, RuntimeException(IOException("reset")).asAppFailure())
        // A throwable with no recognised cause falls back to Unknown.
        assertEquals(AppFailure.Unknown, IllegalStateException("bug").asAppFailure())
    }

    @Test
    fun locationGateSteps() {
        // Defaults are services on and a pending request, so each call below varies one input.
        fun next(permission: LocationPermission, services: Boolean = true, pending: Boolean = true) =
            LocationAccessAdvance.next(LocationAccessState(permission, services), pending)
        // With nothing pending, even full access gives Idle.
        assertEquals(LocationAccessStep.Idle, next(LocationPermission.Granted, pending = false))
        // Services are off here too, yet the system permission request still comes first, so
        // permission is checked before services.
        assertEquals(LocationAccessStep.RequestSystemPermission, next(LocationPermission.NotDetermined, services = false))
        assertEquals(LocationAccessStep.ShowPermissionDeniedDialog, next(LocationPermission.Denied))
        assertEquals(LocationAccessStep.ShowRestrictedDialog, next(LocationPermission.Restricted))
        // Permission granted but location services off gives the enable-services dialog.
        assertEquals(LocationAccessStep.ShowEnableServicesDialog, next(LocationPermission.Granted, services = false))
        assertEquals(LocationAccessStep.EnterLine, next(LocationPermission.Granted))
    }

    @Test
    fun registrationResumesAtTheFirstUnfinishedStep() {
        // Profile is still unfinished although the vehicle is done, so the earlier step wins.
        assertEquals(RegistrationStep.Profile, RegistrationProgress(vehicleComplete = true).nextStep())
        assertEquals(RegistrationStep.Vehicle, RegistrationProgress(profileComplete = true).nextStep())
        val filled = RegistrationProgress(profileComplete = true, vehicleComplete = true)
        assertEquals(RegistrationStep.Review, filled.nextStep())
        // Once submitted, the step is Verification; the next line shows this holds even with
        // profile and vehicle flags unset.
        assertEquals(RegistrationStep.Verification, filled.copy(submitted = true).nextStep())
        assertEquals(RegistrationStep.Verification, RegistrationProgress(submitted = true).nextStep())
    }

    @Test
    fun targetIsPickupUntilArrivalThenDropoff() {
        val pickup = GeoPoint(43.0, 47.0)
        val dropoff = GeoPoint(43.1, 47.1)
        fun target(status: OrderStatus) =
            targetPoint(ActiveOrder("1", OrderType.Taxi, status, "a", "b", "100 ₽", pickupPoint = pickup, dropoffPoint = dropoff))
        // Before arrival the target is the pickup; from Arrived on (including AwaitingRecipient)
        // it is the dropoff, and a canceled order has none.
        assertEquals(pickup, target(OrderStatus.Arriving))
        assertEquals(dropoff, target(OrderStatus.Arrived))
        assertEquals(dropoff, target(OrderStatus.AwaitingRecipient))
        assertNull(target(OrderStatus.Canceled))
    }

    @Test
    fun cancelDetailsOnlyForCanceledJobs() {
        val timeline = listOf(
            JobTimelineEvent(OrderStatus.Accepted, 1_000),
            JobTimelineEvent(OrderStatus.Canceled, 5_000, JobActor.Customer),
        )
        // A job that is not canceled gets no details, whatever its timeline.
        assertNull(cancelDetails(ClientJob("1", OrderStatus.InProgress), timeline.take(1)))
        // canceledBy and the time come from the Canceled timeline event (Customer, 5_000); the
        // blank note " " comes back as null.
        val details = cancelDetails(ClientJob("1", OrderStatus.Canceled, cancelReason = CancelReasonCode.Other, cancelNote = " "), timeline)!!
        assertEquals(JobActor.Customer, details.canceledBy)
        assertEquals(5_000L, details.canceledAtEpochMs)
        assertNull(details.note)
    }

    @Test
    fun licensePlates() {
        // Normalizing upper-cases letters and drops spaces and hyphens.
        assertEquals("А123ВС77", "a 123-bc 77".normalizeLicensePlate())
        // Display splits letter, three digits, two letters, region; the next line shows a
        // three-digit region (199) works the same.
        assertEquals("А 123 ВС 77", formatLicensePlateDisplay("a123bc77"))
        assertEquals("Х 001 ХХ 199", "Х001ХХ199".formatLicensePlateDisplay())
        // Input that does not fit the plate pattern is returned unchanged.
        assertEquals("ЖЖЖ", formatLicensePlateDisplay("ЖЖЖ"))
        // Typing format adds spaces only as each group completes, so partial input stays partial;
        // input starting with a digit gets no space.
        assertEquals("А 12", formatLicensePlateTyping("а12"))
        assertEquals("А 123 В", formatLicensePlateTyping("А123В"))
        assertEquals("1А", formatLicensePlateTyping("1а"))
    }

    @Test
    fun phoneNumbers() {
        // A leading 8 is read as 7, giving +7 900 123-45-67.
        assertEquals("+7 900 123-45-67", PhoneNumber.parse("8 (900) 123-45-67")!!.formatted())
        // Ten digits get the 7 prefix.
        assertEquals("79001234567", PhoneNumber.parse("900 123 45 67")!!.digits)
        // Numbers not starting with 7 format as + and the digits, without grouping.
        assertEquals("+998901234567", PhoneNumber("998901234567").formatted())
        // Too few digits gives null.
        assertNull(PhoneNumber.parse("12345"))
    }
}
