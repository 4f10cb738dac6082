package ru.meltara.domain.model

data class GeoPoint(val latitude: Double, val longitude: Double)

enum class OrderType { Taxi, Package, Delivery, Unspecified }

/** Lifecycle of an assigned order, in the order the driver moves through it. */
enum class OrderStatus {
    Accepted,
    Arriving,
    Arrived,
    InProgress,
    ArrivedAtDestination,
    AwaitingRecipient,
    Completed,
    Canceled,
}

/** Where an accepted order landed: the current work or a booked (scheduled) one. */
enum class OrderAssignment { Current, Upcoming, Unspecified }

/** An offer on the available list. Texts (price, distance, duration) are ready to show. */
data class OrderOffer(
    val id: String,
    val type: OrderType,
    val pickup: String,
    val destination: String,
    val price: String,
    val tripDistance: String = "",
    val tripDuration: String = "",
    val scheduledAtEpochMs: Long = 0L,
    val createdAtEpochMs: Long = 0L,
    val pickupPoint: GeoPoint? = null,
    val dropoffPoint: GeoPoint? = null,
    val tripDistanceMeters: Int? = null,
    val tripDurationSeconds: Int? = null,
    val routeIsApproximate: Boolean = false,
) {
    /** Booked for a later time rather than for now. */
    val isScheduled: Boolean get() = scheduledAtEpochMs > 0L
}

/** An order assigned to the driver. scheduledAtEpochMs and pickupEtaEpochMs use 0 for "none". */
data class ActiveOrder(
    val id: String,
    val type: OrderType,
    val status: OrderStatus,
    val pickup: String,
    val destination: String,
    val price: String,
    val tripDistance: String = "",
    val tripDuration: String = "",
    val scheduledAtEpochMs: Long = 0L,
    val pickupEtaEpochMs: Long = 0L,
    val pickupPoint: GeoPoint? = null,
    val dropoffPoint: GeoPoint? = null,
    val pickupComment: String? = null,
    val dropoffComment: String? = null,
    val partnerName: String = "",
    val customerName: String? = null,
    val customerPhone: String? = null,
    val packageDetails: String? = null,
    val tripDistanceMeters: Int? = null,
    val tripDurationSeconds: Int? = null,
    val routeIsApproximate: Boolean = false,
)

enum class ScheduleReminder { In10Min, In30Min, None, Unspecified }

/** An upcoming (booked) or past order of the driver. completedAtEpochMs is 0 until it ends. */
data class DriverOrder(
    val id: String,
    val type: OrderType,
    val status: OrderStatus,
    val price: String,
    val pickup: String,
    val destination: String,
    val tripDistance: String = "",
    val scheduledAtEpochMs: Long = 0L,
    val pickupPoint: GeoPoint? = null,
    val dropoffPoint: GeoPoint? = null,
    val scheduleReminder: ScheduleReminder = ScheduleReminder.None,
    val completedAtEpochMs: Long = 0L,
)

enum class DriverOrderHistoryFilter { Completed, Canceled }

sealed interface AcceptOrderResult {
    /** order is the accepted offer when the backend returns it. */
    data class Accepted(val assignment: OrderAssignment, val order: OrderOffer?) : AcceptOrderResult

    /** Another driver took it first. */
    data object Taken : AcceptOrderResult

    /** The driver already has an order in progress. */
    data object ActiveOrderExists : AcceptOrderResult

    /** Withdrawn or expired. */
    data object Unavailable : AcceptOrderResult
}

/** Why an order is rejected, canceled or reported; the wire value is the name. */
enum class CancelReasonCode {
    TooFar,
    VehicleIssue,
    PersonalReasons,
    CustomerRequest,
    CustomerUnreachable,
    UnsafeSituation,
    WrongAddress,
    CustomerNoShow,
    SenderNoShow,
    RecipientNoShow,
    Other,
}

/**
 * Reasons offered to the driver. The no-show codes have their own action and are never offered
 * here; Other (which asks for a note) always comes last.
 */
object CancelReasonSets {
    fun driverRejectReasons(): List<CancelReasonCode> = listOf(
        CancelReasonCode.TooFar,
        CancelReasonCode.VehicleIssue,
        CancelReasonCode.PersonalReasons,
        CancelReasonCode.Other,
    )

    fun driverCancelReasons(): List<CancelReasonCode> = listOf(
        CancelReasonCode.CustomerRequest,
        CancelReasonCode.CustomerUnreachable,
        CancelReasonCode.VehicleIssue,
        CancelReasonCode.UnsafeSituation,
        CancelReasonCode.WrongAddress,
        CancelReasonCode.Other,
    )
}

/** Pickup ETA choices in minutes, ascending; 0 means "now". */
object PickupEtaPresets {
    val minutes: List<Int> = listOf(0, 5, 10, 15)
}

/**
 * Where the driver heads next: the pickup until arrival there, then the drop-off; nothing once
 * the order has ended.
 */
fun targetPoint(order: ActiveOrder): GeoPoint? = when (order.status) {
    OrderStatus.Accepted, OrderStatus.Arriving -> order.pickupPoint
    OrderStatus.Arrived,
    OrderStatus.InProgress,
    OrderStatus.ArrivedAtDestination,
    OrderStatus.AwaitingRecipient,
    -> order.dropoffPoint
    OrderStatus.Completed, OrderStatus.Canceled -> null
}
