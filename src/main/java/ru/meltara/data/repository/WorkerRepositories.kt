/*
 * Backs the worker's profile, media, inbox, notification preferences, shift, cache refresh and
 * push token with BackendClient calls. Writes that succeed invalidate the topics they affect,
 * which makes the matching observe flows reload. Each read of a profile piece fetches the whole
 * worker record again. The inbox and shift flows drop failed loads and repeated values, and the
 * inbox keeps its last good list in SharedPreferences to show before the first load.
 */
package ru.meltara.data.repository

import android.content.SharedPreferences
import java.util.Base64
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.serialization.builtins.ListSerializer
import ru.meltara.data.remote.BackendClient
import ru.meltara.data.remote.NotificationApi
import ru.meltara.data.remote.resultOf
import ru.meltara.data.device.DeviceIdProvider
import ru.meltara.domain.model.DocumentKind
import ru.meltara.domain.model.DocumentSlot
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.DriverRequirements
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.NotificationPreferences
import ru.meltara.domain.model.ProfileSaveResult
import ru.meltara.domain.model.PushAppId
import ru.meltara.domain.model.RegistrationProgress
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleDataField
import ru.meltara.domain.model.VehicleSaveResult
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerShift
import ru.meltara.domain.model.WorkerShiftStatus
import ru.meltara.domain.repository.LiveActivityTokenRepository
import ru.meltara.domain.repository.NotificationPreferencesRepository
import ru.meltara.domain.repository.PushDeviceRepository
import ru.meltara.domain.repository.WorkerCacheRepository
import ru.meltara.domain.repository.WorkerInboxRepository
import ru.meltara.domain.repository.WorkerMediaKind
import ru.meltara.domain.repository.WorkerMediaRepository
import ru.meltara.domain.repository.WorkerProfileRepository
import ru.meltara.domain.repository.WorkerShiftRepository
import ru.meltara.grpc.BackendApi
import ru.meltara.grpc.Id
import ru.meltara.grpc.Ids
import ru.meltara.grpc.InboxItemDto
import ru.meltara.grpc.MediaDto
import ru.meltara.grpc.PrefsDto
import ru.meltara.grpc.ProfileDto
import ru.meltara.grpc.PushTokenDto
import ru.meltara.grpc.WireJson

class WorkerProfileRepositoryImpl(private val client: BackendClient) : WorkerProfileRepository {
    /**
     * Nothing is memoised: each caller below makes its own getWorker call, so two reads may see
     * different states.
     */
    private suspend fun worker() = client.call(BackendApi.getWorker, Unit)

    /**
     * Null when the worker has no profile on the backend yet.
     */
    override suspend fun driverProfile() = worker().profile?.let { DriverProfile(it.firstName, it.lastName, it.photoUri) }

    override suspend fun saveDriverProfile(profile: DriverProfile) = changing {
        // requiresResubmit comes from the backend reply: a saved edit may require verification to
        // be submitted again.
        ProfileSaveResult(client.call(BackendApi.saveProfile, ProfileDto(profile.firstName, profile.lastName, profile.photoUri)).requiresResubmit)
    }

    override suspend fun vehicle() = worker().vehicle?.toVehicle()

    override suspend fun saveVehicle(vehicle: Vehicle) = changing {
        client.call(BackendApi.saveVehicle, vehicle.toDto()).let { VehicleSaveResult(it.verification.toVerification(), it.requiresResubmit) }
    }

    override suspend fun verification() = worker().verification.toVerification()

    /**
     * Unknown field and document names are skipped. Duplicate vehicle fields collapse into the
     * set, while document order and duplicates are kept.
     */
    override suspend fun requirements(type: VehicleType) = client.call(BackendApi.getRequirements, Id(type.name)).let { r ->
        DriverRequirements(
            r.requiredVehicleData.mapNotNull { enumOrNull<VehicleDataField>(it) }.toSet(),
            r.requiredDocuments.mapNotNull { enumOrNull<DocumentKind>(it) },
        )
    }

    /**
     * Documents of an unknown kind are dropped.
     */
    override suspend fun documents() = worker().documents.mapNotNull { d -> enumOrNull<DocumentKind>(d.kind)?.let { DocumentSlot(it, d.ref) } }

    /**
     * The trailing let turns the reply into Unit, so the Result carries nothing.
     */
    override suspend fun submitVerification() = changing { client.call(BackendApi.submitReview, Unit).let { } }

    override suspend fun registrationProgress() = resultOf {
        val w = worker()
        // Submitted is true for any status but NotStarted, compared by name against the wire
        // string.
        RegistrationProgress(
            profileComplete = w.profile != null,
            vehicleComplete = w.vehicle != null,
            submitted = w.verification.status != VerificationStatus.NotStarted.name,
            verification = w.verification.toVerification().status,
        )
    }

    /** Saves change the shift too (an edit may take the worker off the line until approved again). */
    private inline fun <T> changing(block: () -> T) = resultOf(block).onSuccess { client.invalidate("worker", "shift") }
}

class WorkerMediaRepositoryImpl(private val client: BackendClient) : WorkerMediaRepository {
    override suspend fun upload(kind: WorkerMediaKind, contentType: String, bytes: ByteArray) = resultOf {
        // Bytes travel Base64 encoded in the message, so 3 bytes become 4 characters and a payload
        // grows by about a third.
        client.call(BackendApi.uploadMedia, MediaDto(kind.name, contentType, Base64.getEncoder().encodeToString(bytes))).id
    }

    override suspend fun download(ref: String) = resultOf {
        // An invalid Base64 reply throws IllegalArgumentException, which resultOf turns into a
        // failure.
        Base64.getDecoder().decode(client.call(BackendApi.getMedia, Id(ref)).base64)
    }
}

/** The inbox lives on the backend; the last list read is kept on the device for offline starts. */
class WorkerInboxRepositoryImpl(private val client: BackendClient, private val cache: SharedPreferences) : WorkerInboxRepository {
    /**
     * Because onStart sits after onEach, the cached list is emitted without being written back.
     * Failures are removed by mapNotNull before onEach, so only successful loads are stored.
     * distinctUntilChanged then hides a fresh load equal to the cached one.
     */
    override fun observe(): Flow<List<WorkerInboxItem>> =
        client.observe("inbox") { client.call(BackendApi.listInbox, Unit) }
            .mapNotNull { it.getOrNull() }
            .onEach { cache.edit().putString(INBOX, WireJson.encodeToString(serializer, it)).apply() }
            .onStart { cache.getString(INBOX, null)?.let { emit(WireJson.decodeFromString(serializer, it)) } }
            .distinctUntilChanged()
            .map { list -> list.map { it.toItem() } }

    override suspend fun record(item: WorkerInboxItem) {
        // Only a successful record invalidates the inbox; a failure is dropped, and the caller
        // gets no Result either way.
        resultOf { client.call(BackendApi.recordInbox, item.toDto()) }.onSuccess { client.invalidate("inbox") }
    }

    override suspend fun markRead(ids: List<String>) {
        resultOf { client.call(BackendApi.markInboxRead, Ids(ids)) }.onSuccess { client.invalidate("inbox") }
    }

    private companion object {
        const val INBOX = "inbox"
        val serializer = ListSerializer(InboxItemDto.serializer())
    }
}

class NotificationPreferencesRepositoryImpl(private val client: BackendClient) : NotificationPreferencesRepository {
    override suspend fun get() = resultOf {
        NotificationPreferences(client.call(BackendApi.getPrefs, Unit).newAvailableOrdersEnabled)
    }

    override suspend fun update(preferences: NotificationPreferences) = resultOf {
        // The returned preferences come from the backend reply, so they may differ from the ones
        // sent.
        NotificationPreferences(client.call(BackendApi.updatePrefs, PrefsDto(preferences.newAvailableOrdersEnabled)).newAvailableOrdersEnabled)
    }
}

class WorkerShiftRepositoryImpl(private val client: BackendClient) : WorkerShiftRepository {
    /**
     * An unknown or missing status reads as Offline.
     */
    private suspend fun load() = WorkerShift(enumOr(client.call(BackendApi.getShift, Unit).status, WorkerShiftStatus.Offline))

    /**
     * Failed loads are dropped, so observers keep the last known shift instead of seeing an error.
     */
    override fun observeShift() = client.observe("shift") { load() }.mapNotNull { it.getOrNull() }.distinctUntilChanged()

    override suspend fun shift() = resultOf { load() }

    override suspend fun goOnline(at: GeoPoint) = changing { client.call(BackendApi.goOnline, at.toDto()) }

    override suspend fun goOffline() = changing { client.call(BackendApi.goOffline, Unit) }

    /**
     * Location updates invalidate nothing, so no flow reloads after them.
     */
    override suspend fun shareLocation(point: GeoPoint) = resultOf { client.call(BackendApi.updateLocation, point.toDto()) }

    /**
     * The Result is Result<Unit> whatever the call returns.
     */
    private inline fun changing(block: () -> Any) = resultOf { block().let { } }.onSuccess { client.invalidate("shift") }
}

/** After a reconnect every observed list is read again; the result tells whether the backend answers. */
class WorkerCacheRepositoryImpl(private val client: BackendClient) : WorkerCacheRepository {
    override suspend fun refresh() = resultOf {
        // This call works as a reachability probe: if it fails, resultOf returns the failure and
        // no topic is invalidated.
        client.call(BackendApi.getShift, Unit)
        client.invalidate(*BackendClient.ALL)
    }
}

/**
 * This device's push token on the backend. The token comes from the push service (through
 * [register]) and is kept, so [registerCurrentDevice] can send it again after a sign-in.
 */
class PushDeviceRepositoryImpl(
    private val notificationApi: NotificationApi,
    private val appId: PushAppId,
    private val deviceIdProvider: DeviceIdProvider,
) : PushDeviceRepository {
    /**
     * With no stored token, this succeeds without making a call.
     */
    override suspend fun registerCurrentDevice() = deviceIdProvider.pushToken?.let { register(it) } ?: Result.success(Unit)

    override suspend fun register(pushToken: String): Result<Unit> {
        // The token is stored before the call, so it is kept even when sending fails, and
        // registerCurrentDevice can send it again later.
        deviceIdProvider.pushToken = pushToken
        return notificationApi.setToken(PushTokenDto(pushToken, appId.wire, deviceIdProvider.deviceId, "fcm"))
    }
}

class LiveActivityTokenRepositoryImpl(
    private val notificationApi: NotificationApi,
    private val appId: PushAppId,
    private val deviceIdProvider: DeviceIdProvider,
) : LiveActivityTokenRepository
