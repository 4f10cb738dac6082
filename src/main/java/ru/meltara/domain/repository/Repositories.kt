package ru.meltara.domain.repository

import kotlinx.coroutines.flow.Flow
import ru.meltara.domain.model.AccountProfile
import ru.meltara.domain.model.AcceptOrderResult
import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.AppearanceMode
import ru.meltara.domain.model.CancelReasonCode
import ru.meltara.domain.model.ClientJob
import ru.meltara.domain.model.ConnectivityStatus
import ru.meltara.domain.model.DocumentSlot
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.DriverOrderHistoryFilter
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.DriverRequirements
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.JobTimelineEvent
import ru.meltara.domain.model.LocationAccessState
import ru.meltara.domain.model.NotificationPreferences
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.PhoneNumber
import ru.meltara.domain.model.ProfileSaveResult
import ru.meltara.domain.model.RegistrationProgress
import ru.meltara.domain.model.RegistrationStep
import ru.meltara.domain.model.SessionLostCause
import ru.meltara.domain.model.StartupDestination
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleSaveResult
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.Verification
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.routing.RoutePath

// Contracts the data layer implements. Failures travel as AppFailure (see asAppFailure): either as
// Result.failure or, for the plain-valued reads, thrown.

/** Sign-in, session and the identity account. */
interface AuthRepository {
    suspend fun hasSession(): Boolean

    /** True while a session exists; emits on sign-in and on every session end. */
    fun observeSignedIn(): Flow<Boolean>

    /** One value per session end: forced (expired/suspended/banned) or a plain sign-out. */
    fun sessionLost(): Flow<SessionLostCause>

    /** Phone the session was opened with, if known locally. */
    suspend fun currentPhone(): PhoneNumber?

    suspend fun accountProfile(): Result<AccountProfile>

    /** Sends a login code; the value is the resend cooldown in seconds. */
    suspend fun requestCode(phone: PhoneNumber): Result<Int>

    /** Checks the code and opens the session (tokens stored). */
    suspend fun signIn(phone: PhoneNumber, code: String): Result<Unit>

    /** Ends the session; sessionLost() then emits SignedOut. */
    suspend fun logout(): Result<Unit>

    /** Deletes the account on the backend and ends the session. */
    suspend fun deleteAccount(): Result<Unit>
}

/** Device-local app preferences. */
interface AppPreferencesRepository {
    fun observeAppearanceMode(): Flow<AppearanceMode>
    suspend fun isOnboardingSeen(): Boolean
    suspend fun markOnboardingSeen()
}

interface ConnectivityRepository {
    fun observe(): Flow<ConnectivityStatus>
}

/** Cached worker data (shift, orders, inbox) that must be re-read after a reconnect. */
interface WorkerCacheRepository {
    suspend fun refresh(): Result<Unit>
}

/** Worker profile, vehicle, documents and verification (registration). Reads throw on failure. */
interface WorkerProfileRepository {
    suspend fun driverProfile(): DriverProfile?
    suspend fun saveDriverProfile(profile: DriverProfile): Result<ProfileSaveResult>
    suspend fun vehicle(): Vehicle?
    suspend fun saveVehicle(vehicle: Vehicle): Result<VehicleSaveResult>
    suspend fun verification(): Verification
    suspend fun requirements(type: VehicleType): DriverRequirements
    suspend fun documents(): List<DocumentSlot>
    suspend fun submitVerification(): Result<Unit>

    /** Fails with AppFailure.WorkerOnboardingRequired when no worker profile exists yet. */
    suspend fun registrationProgress(): Result<RegistrationProgress>
}

enum class WorkerMediaKind { Profile, Vehicle }

/** Worker photos; refs look like "media://asset/<id>". */
interface WorkerMediaRepository {
    suspend fun upload(kind: WorkerMediaKind, contentType: String, bytes: ByteArray): Result<String>
    suspend fun download(ref: String): Result<ByteArray>
}

/** Offers, assigned orders, history and the active-order steps. */
interface JobRepository {
    suspend fun availableOrders(): Result<List<OrderOffer>>
    fun observeAvailableOrders(): Flow<Result<List<OrderOffer>>>

    /** Fails with AppFailure.NotFound once the offer is gone. */
    suspend fun order(orderId: String): Result<OrderOffer>
    suspend fun accept(orderId: String, idempotencyKey: String): Result<AcceptOrderResult>
    suspend fun rejectOffer(orderId: String): Result<Unit>

    suspend fun currentOrders(): Result<List<ActiveOrder>>
    fun observeCurrentOrders(): Flow<Result<List<ActiveOrder>>>
    suspend fun upcomingOrders(): Result<List<DriverOrder>>
    fun observeUpcomingOrders(): Flow<Result<List<DriverOrder>>>
    suspend fun cancelScheduled(orderId: String, idempotencyKey: String): Result<Unit>

    /** Fetches history and keeps it in a cache that historyOrder reads. */
    suspend fun driverOrders(filter: DriverOrderHistoryFilter): Result<List<DriverOrder>>
    suspend fun historyOrder(orderId: String): DriverOrder?

    suspend fun startEnRoute(orderId: String, pickupEtaMinutes: Int): Result<ActiveOrder>
    suspend fun setPickupEta(orderId: String, minutes: Int): Result<ActiveOrder>
    suspend fun markArrivedAtPickup(orderId: String): Result<ActiveOrder>
    suspend fun startTrip(orderId: String): Result<ActiveOrder>
    suspend fun markArrivedAtDestination(orderId: String): Result<ActiveOrder>
    suspend fun complete(orderId: String, idempotencyKey: String): Result<ActiveOrder>
    suspend fun rejectAssignment(orderId: String, reason: CancelReasonCode, note: String): Result<Unit>
    suspend fun cancelActive(orderId: String, reason: CancelReasonCode, note: String): Result<Unit>
    suspend fun reportNoShow(orderId: String, reason: CancelReasonCode, atPickup: Boolean): Result<ActiveOrder>

    suspend fun timeline(orderId: String): Result<List<JobTimelineEvent>>
    suspend fun clientJob(orderId: String): Result<ClientJob?>
}

/** Road routing between two points. */
interface RouteRepository {
    suspend fun route(from: GeoPoint, to: GeoPoint): Result<RoutePath>
}

/** The worker's shift (line) and the location it reports while on it. */
interface WorkerShiftRepository {
    fun observeShift(): Flow<WorkerShift>
    suspend fun shift(): Result<WorkerShift>
    suspend fun goOnline(at: GeoPoint): Result<Unit>
    suspend fun goOffline(): Result<Unit>
    suspend fun shareLocation(point: GeoPoint): Result<Unit>
}

/** Device location (GPS) and its permission. */
interface LocationRepository {
    fun hasPermission(): Boolean
    fun accessState(): LocationAccessState

    /** Shows the system prompt; true when granted. */
    suspend fun requestPermission(): Boolean
    suspend fun current(): Result<GeoPoint>
    fun updates(): Flow<GeoPoint>
}

/** Local worker inbox. */
interface WorkerInboxRepository {
    fun observe(): Flow<List<WorkerInboxItem>>

    /** Stores the item unless one with the same id exists (that one keeps its read flag). */
    suspend fun record(item: WorkerInboxItem)
    suspend fun markRead(ids: List<String>)
}

interface NotificationPreferencesRepository {
    suspend fun get(): Result<NotificationPreferences>
    suspend fun update(preferences: NotificationPreferences): Result<NotificationPreferences>
}

/** Push token of this device on the backend. */
interface PushDeviceRepository {
    /** Registers the device's current push token (fetched by the implementation). */
    suspend fun registerCurrentDevice(): Result<Unit>
    suspend fun register(pushToken: String): Result<Unit>
}

/** Token of the live (ongoing shift) notification channel on the backend. */
interface LiveActivityTokenRepository

/** The step registration resumes at. */
fun StartupDestination.Registration.toRegistrationStep(): RegistrationStep = progress.nextStep()
