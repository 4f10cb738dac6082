/*
 * Runs the data repositories end to end against the StandIn rule's server. It covers registration
 * progress from profile and vehicle through review and verification to approval, and an
 * operator-posted offer going from the live list through every order status into history. It also
 * checks connectivity turning Unreachable once the server stops, and an inbox item keeping its
 * read mark when recorded again.
 */
package ru.meltara.data

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.AppFailure
import ru.meltara.domain.model.ConnectivityStatus
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.OrderAssignment
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.domain.repository.ConnectivityRepository
import ru.meltara.domain.repository.JobRepository
import ru.meltara.domain.repository.WorkerInboxRepository
import ru.meltara.domain.repository.WorkerProfileRepository
import ru.meltara.grpc.GeoDto
import ru.meltara.stub.backend.OfferSeed

@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class RepositoriesTest {
    @get:Rule
    val standIn = StandIn()

    private val phone = PhoneNumber("79001234567")

    @Test
    fun registrationProgressFollowsTheWorker() = runBlocking {
        standIn.signIn(phone)
        val worker = standIn.koin.get<WorkerProfileRepository>()
        // Reads progress from the server on each call, so every assertion sees the current step.
        suspend fun step() = worker.registrationProgress().getOrThrow().nextStep()
        assertEquals(RegistrationStep.Profile, step())

        worker.saveDriverProfile(DriverProfile("Ильдар", "Галиев", null)).getOrThrow()
        val car = Vehicle(VehicleType.Car, "Lada", "Vesta", 2020, "Белый", "А123ВС77", "media://asset/car")
        worker.saveVehicle(car).getOrThrow()
        // Profile plus vehicle leads to Review; submitting verification moves to Verification
        // until the server approves.
        assertEquals(RegistrationStep.Review, step())
        worker.submitVerification().getOrThrow()
        assertEquals(RegistrationStep.Verification, step())

        standIn.server.command("approve ${phone.digits}")
        assertEquals(VerificationStatus.Approved, worker.registrationProgress().getOrThrow().verification)
        // After approval a vehicle change is refused with FieldLocked.
        assertEquals(AppFailure.FieldLocked, worker.saveVehicle(car.copy(licensePlate = "В456ОР77")).exceptionOrNull())
    }

    @Test
    fun anOfferGoesFromTheListToHistory() = runBlocking {
        standIn.signIn(phone)
        standIn.server.command("approve ${phone.digits}")
        val jobs = standIn.koin.get<JobRepository>()
        // Subscribes before the offer is posted and waits for the first non-empty list, so the new
        // offer arrives as a live update.
        val listed = async(start = CoroutineStart.UNDISPATCHED) {
            jobs.observeAvailableOrders().first { it.getOrThrow().isNotEmpty() }.getOrThrow()
        }
        // Polls every 20 ms until the server has a watcher, so the post cannot happen before the
        // subscription is there to receive it.
        while (standIn.server.watchers.isEmpty()) delay(20)
        val seed = OfferSeed("Taxi", "ул. Баумана, 10", "ул. Пушкина, 25", GeoDto(55.7896, 49.1216), GeoDto(55.7930, 49.1330), 1250)
        val id = standIn.server.operator { postOffer(seed).id }
        // 1250 is expected formatted with a space as thousands separator and the rouble sign.
        assertEquals("1 250 ₽", listed.await().single { it.id == id }.price)

        val accepted = jobs.accept(id, "accept-$id").getOrThrow()
        assertEquals(OrderAssignment.Current, (accepted as AcceptOrderResult.Accepted).assignment)
        // Once accepted, the order is expected not to be found through order(), while history
        // finds it after completion.
        assertEquals(AppFailure.NotFound, jobs.order(id).exceptionOrNull())
        // The status steps must succeed in this order: en route, at pickup, trip started, at
        // destination, then completed.
        jobs.startEnRoute(id, 5).getOrThrow()
        jobs.markArrivedAtPickup(id).getOrThrow()
        jobs.startTrip(id).getOrThrow()
        jobs.markArrivedAtDestination(id).getOrThrow()
        assertEquals(OrderStatus.Completed, jobs.complete(id, "complete-$id").getOrThrow().status)
        assertEquals(OrderStatus.Completed, jobs.historyOrder(id)?.status)
        assertEquals(listOf(id), jobs.driverOrders(DriverOrderHistoryFilter.Completed).getOrThrow().map { it.id })
    }

    @Test
    fun connectivityTellsAnUnreachableBackend(): Unit = runBlocking {
        val connectivity = standIn.koin.get<ConnectivityRepository>()
        // The ten-second timeout bounds both waits: first for Online, then for Unreachable after
        // the stop.
        withTimeout(10_000) {
            connectivity.observe().first { it == ConnectivityStatus.Online }
            standIn.server.stop()
            connectivity.observe().first { it == ConnectivityStatus.Unreachable }
        }
    }

    @Test
    fun anItemRecordedAgainKeepsItsReadMark() = runBlocking {
        standIn.signIn(phone)
        val inbox = standIn.koin.get<WorkerInboxRepository>()
        val item = WorkerInboxItem("NewOffer:o1", "o1", OrderType.Taxi, "A", "B", "350 ₽", WorkerInboxKind.NewOffer, 1L, read = false)
        inbox.record(item)
        inbox.markRead(listOf(item.id))
        inbox.record(item)
        // Recording the same id again neither resets the read mark nor adds a second entry.
        assertEquals(listOf(item.copy(read = true)), inbox.observe().first())
    }
}
