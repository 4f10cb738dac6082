package ru.meltara.domain.push

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.repository.AuthRepository
import ru.meltara.domain.repository.PushDeviceRepository

enum class NotificationPermissionStatus { Granted, NotDetermined, Denied }

fun isGranted(status: NotificationPermissionStatus): Boolean = status == NotificationPermissionStatus.Granted

/** OS permission to post notifications (implemented on the platform side). */
interface NotificationPermissionGateway {
    suspend fun currentStatus(): NotificationPermissionStatus

    /** Shows the system prompt when it may still be shown; returns the resulting status. */
    suspend fun requestPermission(): NotificationPermissionStatus
    fun openSystemSettings()
}

/** Kind of a worker push, as sent in its "type" data field. */
enum class WorkerPushType(val wire: String) {
    NewOffer("new_offer"),
    OfferRecalled("offer_recalled"),
    OrderAssigned("order_assigned"),
    OrderCanceled("order_canceled"),
    OrderCompleted("order_completed"),
    Unknown("");

    companion object {
        fun fromWire(value: String?): WorkerPushType = entries.firstOrNull { it.wire == value && it != Unknown } ?: Unknown
    }
}

/** A tapped push waiting to be opened; id identifies this tap. */
data class PendingPush(val id: String, val jobId: String?, val type: WorkerPushType)

/** The last tapped push until the main shell opens it. */
object PendingPushNavigation {
    private val state = MutableStateFlow<PendingPush?>(null)
    val pending: StateFlow<PendingPush?> = state.asStateFlow()

    /** A newer tap replaces one not yet opened. */
    fun offer(push: PendingPush) {
        state.value = push
    }

    /** Clears the push with this id; a newer push stays pending. */
    fun ack(id: String) {
        state.update { if (it?.id == id) null else it }
    }
}

/** Registers this device for pushes once the user is signed in; a failure is retried next time. */
class PushAfterAuth(private val devices: PushDeviceRepository) {
    suspend fun onAuthenticated() {
        devices.registerCurrentDevice()
    }
}

/** Which part of a shift the live notification shows. */
enum class LivePresencePhase { Online, ToPickup, AtPickup, OnTrip, AtDestination }

/** How the pickup ETA looks now: time left, almost due, or overdue. */
enum class PickupEtaShade { None, Normal, Soon, Late }

/** What the ongoing shift notification shows; a plain value so repeats can be skipped. */
data class LivePresence(
    val phase: LivePresencePhase,
    val orderId: String? = null,
    val orderType: OrderType? = null,
    val orderStatus: OrderStatus? = null,
    val pickup: String? = null,
    val destination: String? = null,
    val pickupEtaEpochMs: Long? = null,
    val pickupEtaShade: PickupEtaShade = PickupEtaShade.None,
)

/** The platform surface of the live presence (foreground service notification). */
interface LivePresenceSurface {
    suspend fun show(presence: LivePresence)
    suspend fun hide()
}

/**
 * Shows the presence on the surface while the user is signed in: each new value is shown, and the
 * surface is hidden when the presence ends or the session does (only if something was shown).
 */
class LivePresenceSession(
    private val presence: Flow<LivePresence?>,
    private val surface: LivePresenceSurface,
    private val authRepository: AuthRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private var job: Job? = null

    /** Starts once; later calls while running do nothing. */
    fun start() {
        if (job?.isActive == true) return
        job = scope.launch {
            var shown = false
            combine(presence, authRepository.observeSignedIn()) { value, signedIn -> value.takeIf { signedIn } }
                .distinctUntilChanged()
                .collect { value ->
                    if (value != null) {
                        surface.show(value)
                        shown = true
                    } else if (shown) {
                        surface.hide()
                        shown = false
                    }
                }
        }
    }
}
