/*
 * Wraps the worker profile, media, notification-preference and inbox repositories in
 * single-purpose use cases, most of which pass the call straight through. A few change the data on
 * the way. Profile and vehicle saves normalize their text first. The registration review gathers
 * profile, vehicle, requirements and documents in one call. The inbox cases derive an unread
 * count, remove duplicate ids before marking them read, and build inbox ids from kind and order so
 * that a repeated event keeps a single entry.
 */
package ru.meltara.domain.usecase

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import ru.meltara.domain.model.DocumentSlot
import ru.meltara.domain.model.DriverProfile
import ru.meltara.domain.model.DriverRequirements
import ru.meltara.domain.model.NotificationPreferences
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.ProfileSaveResult
import ru.meltara.domain.model.RegistrationReview
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleSaveResult
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.Verification
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.domain.model.normalizeLicensePlate
import ru.meltara.domain.repository.NotificationPreferencesRepository
import ru.meltara.domain.repository.WorkerInboxRepository
import ru.meltara.domain.repository.WorkerMediaKind
import ru.meltara.domain.repository.WorkerMediaRepository
import ru.meltara.domain.repository.WorkerProfileRepository

class GetDriverProfileUseCase(private val worker: WorkerProfileRepository) {
    suspend operator fun invoke(): DriverProfile? = worker.driverProfile()
}

/** Saves the profile with the names trimmed. */
class SaveDriverProfileUseCase(private val worker: WorkerProfileRepository) {
    /**
     * Only the first and last names are trimmed; every other profile field reaches the repository
     * unchanged.
     */
    suspend operator fun invoke(profile: DriverProfile): Result<ProfileSaveResult> =
        worker.saveDriverProfile(profile.copy(firstName = profile.firstName.trim(), lastName = profile.lastName.trim()))
}

class GetVehicleUseCase(private val worker: WorkerProfileRepository) {
    suspend operator fun invoke(): Vehicle? = worker.vehicle()
}

/** Saves the vehicle with its texts trimmed (blank → null) and the plate normalized. */
class SaveVehicleUseCase(private val worker: WorkerProfileRepository) {
    /**
     * The plate is normalized before it is trimmed, so a plate that normalizes to blank is stored
     * as null, and a null plate stays null through the safe call. For example, brand "  Kia "
     * becomes "Kia" and a color of "   " becomes null.
     */
    suspend operator fun invoke(vehicle: Vehicle): Result<VehicleSaveResult> = worker.saveVehicle(
        vehicle.copy(
            brand = vehicle.brand.clean(),
            model = vehicle.model.clean(),
            color = vehicle.color.clean(),
            licensePlate = vehicle.licensePlate?.normalizeLicensePlate().clean(),
        ),
    )

    /**
     * Trims the text and maps an empty result to null, so "  " and null both give null and " Rio"
     * gives "Rio".
     */
    private fun String?.clean(): String? = this?.trim()?.takeIf { it.isNotEmpty() }
}

class GetVerificationUseCase(private val worker: WorkerProfileRepository) {
    suspend operator fun invoke(): Verification = worker.verification()
}

class GetDriverRequirementsUseCase(private val worker: WorkerProfileRepository) {
    suspend operator fun invoke(type: VehicleType): DriverRequirements = worker.requirements(type)
}

class GetDocumentsUseCase(private val worker: WorkerProfileRepository) {
    suspend operator fun invoke(): List<DocumentSlot> = worker.documents()
}

/** Everything the review screen lists; requirements follow the saved vehicle type (Car without one). */
class GetRegistrationReviewUseCase(private val worker: WorkerProfileRepository) {
    /**
     * The vehicle is read first because the requirements depend on its type. The four repository
     * calls run one after another, and nothing here catches an exception from any of them.
     */
    suspend operator fun invoke(): RegistrationReview {
        val vehicle = worker.vehicle()
        return RegistrationReview(
            profile = worker.driverProfile(),
            vehicle = vehicle,
            requirements = worker.requirements(vehicle?.type ?: VehicleType.Car),
            documents = worker.documents(),
        )
    }
}

class SubmitVerificationUseCase(private val worker: WorkerProfileRepository) {
    suspend operator fun invoke(): Result<Unit> = worker.submitVerification()
}

class UploadWorkerMediaUseCase(private val media: WorkerMediaRepository) {
    suspend operator fun invoke(kind: WorkerMediaKind, contentType: String, bytes: ByteArray): Result<String> =
        media.upload(kind, contentType, bytes)
}

class GetWorkerMediaUseCase(private val media: WorkerMediaRepository) {
    suspend operator fun invoke(ref: String): Result<ByteArray> = media.download(ref)
}

class GetNotificationPreferencesUseCase(private val preferences: NotificationPreferencesRepository) {
    suspend operator fun invoke(): Result<NotificationPreferences> = preferences.get()
}

class UpdateNotificationPreferencesUseCase(private val preferences: NotificationPreferencesRepository) {
    suspend operator fun invoke(preferences: NotificationPreferences): Result<NotificationPreferences> =
        this.preferences.update(preferences)
}

class ObserveWorkerInboxUseCase(private val inbox: WorkerInboxRepository) {
    operator fun invoke(): Flow<List<WorkerInboxItem>> = inbox.observe()
}

class ObserveWorkerInboxUnreadCountUseCase(private val inbox: WorkerInboxRepository) {
    /**
     * Counts the items with read == false. distinctUntilChanged stops emissions when the list
     * changes but the count does not, for example when an inbox of three unread items gets a read
     * item added.
     */
    operator fun invoke(): Flow<Int> = inbox.observe().map { items -> items.count { !it.read } }.distinctUntilChanged()
}

class MarkWorkerInboxReadUseCase(private val inbox: WorkerInboxRepository) {
    suspend operator fun invoke(ids: List<String>) {
        // An empty list never reaches the repository, and duplicates are removed first, so ["a",
        // "a", "b"] is sent as ["a", "b"].
        if (ids.isNotEmpty()) inbox.markRead(ids.distinct())
    }
}

/**
 * Records an order event in the inbox, unread. The id is made of kind and order, so the same
 * event recorded again (e.g. an offer seen in every feed snapshot) stays one entry.
 */
class RecordWorkerInboxUseCase(private val inbox: WorkerInboxRepository) {
    suspend operator fun invoke(
        kind: WorkerInboxKind,
        orderId: String,
        pickup: String,
        destination: String,
        price: String,
        type: OrderType,
        occurredAtMillis: Long,
    ) {
        inbox.record(
            WorkerInboxItem(
                id = inboxItemId(kind, orderId),
                jobId = orderId.takeIf { it.isNotBlank() },
                orderType = type,
                pickup = pickup,
                destination = destination,
                price = price,
                kind = kind,
                createdAtEpochMs = occurredAtMillis,
                read = false,
            ),
        )
    }

    companion object {
        /**
         * Joins the enum constant's name and the order id with a colon, so a kind named X with
         * order "42" gives "X:42". Because it sits on the companion, code can rebuild the same id
         * without an instance.
         */
        fun inboxItemId(kind: WorkerInboxKind, orderId: String): String = "${kind.name}:$orderId"
    }
}
