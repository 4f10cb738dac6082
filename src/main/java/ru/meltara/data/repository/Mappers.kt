/*
 * Converts wire DTOs into domain models and back, matching enum fields by exact name. enumOr
 * substitutes a per-field fallback when a name is missing or unknown, while enumOrNull yields null
 * so callers can drop or omit such entries. The order mappers share one type and status decoding,
 * so every view of an order reads them alike.
 */
package ru.meltara.data.repository

import ru.meltara.domain.model.ActiveOrder
import ru.meltara.domain.model.ClientJob
import ru.meltara.domain.model.DriverOrder
import ru.meltara.domain.model.GeoPoint
import ru.meltara.domain.model.JobActor
import ru.meltara.domain.model.JobTimelineEvent
import ru.meltara.domain.model.OrderOffer
import ru.meltara.domain.model.OrderStatus
import ru.meltara.domain.model.OrderType
import ru.meltara.domain.model.ScheduleReminder
import ru.meltara.domain.model.Vehicle
import ru.meltara.domain.model.VehicleType
import ru.meltara.domain.model.Verification
import ru.meltara.domain.model.VerificationStatus
import ru.meltara.domain.model.WorkerInboxItem
import ru.meltara.domain.model.WorkerInboxKind
import ru.meltara.grpc.GeoDto
import ru.meltara.grpc.InboxItemDto
import ru.meltara.grpc.OrderDto
import ru.meltara.grpc.TimelineDto
import ru.meltara.grpc.VehicleDto
import ru.meltara.grpc.VerificationDto

// Wire messages (ru.meltara.grpc) to domain models and back. Enum fields travel as the names.

inline fun <reified E : Enum<E>> enumOr(name: String?, fallback: E): E =
    enumValues<E>().firstOrNull { it.name == name } ?: fallback

/**
 * Exact, case-sensitive match against constant names; a null or unknown name gives null, so
 * "accepted" does not match Accepted.
 */
inline fun <reified E : Enum<E>> enumOrNull(name: String?): E? = enumValues<E>().firstOrNull { it.name == name }

fun GeoDto.toPoint() = GeoPoint(lat, lon)

fun GeoPoint.toDto() = GeoDto(latitude, longitude)

private fun OrderDto.orderType() = enumOr(type, OrderType.Unspecified)

/**
 * Unknown or missing statuses read as Accepted, so an order with a status this app lacks still
 * maps to a model.
 */
private fun OrderDto.orderStatus() = enumOr(status, OrderStatus.Accepted)

/**
 * The offer view leaves out status and contact fields. Points are optional and stay null when the
 * wire has none.
 */
fun OrderDto.toOffer() = OrderOffer(
    id = id, type = orderType(), pickup = pickup, destination = destination, price = price,
    tripDistance = tripDistance, tripDuration = tripDuration,
    scheduledAtEpochMs = scheduledAtEpochMs, createdAtEpochMs = createdAtEpochMs,
    pickupPoint = pickupPoint?.toPoint(), dropoffPoint = dropoffPoint?.toPoint(),
    tripDistanceMeters = tripDistanceMeters.toInt(), tripDurationSeconds = tripDurationSeconds.toInt(),
    routeIsApproximate = routeIsApproximate,
)

fun OrderDto.toActive() = ActiveOrder(
    id = id, type = orderType(), status = orderStatus(), pickup = pickup, destination = destination, price = price,
    tripDistance = tripDistance, tripDuration = tripDuration,
    scheduledAtEpochMs = scheduledAtEpochMs, pickupEtaEpochMs = pickupEtaEpochMs,
    pickupPoint = pickupPoint?.toPoint(), dropoffPoint = dropoffPoint?.toPoint(),
    pickupComment = pickupComment, dropoffComment = dropoffComment, partnerName = partnerName,
    customerName = customerName, customerPhone = customerPhone, packageDetails = packageDetails,
    tripDistanceMeters = tripDistanceMeters.toInt(), tripDurationSeconds = tripDurationSeconds.toInt(),
    routeIsApproximate = routeIsApproximate,
)

fun OrderDto.toDriverOrder() = DriverOrder(
    id = id, type = orderType(), status = orderStatus(), price = price, pickup = pickup, destination = destination,
    tripDistance = tripDistance, scheduledAtEpochMs = scheduledAtEpochMs,
    pickupPoint = pickupPoint?.toPoint(), dropoffPoint = dropoffPoint?.toPoint(),
    scheduleReminder = enumOr(scheduleReminder, ScheduleReminder.Unspecified),
    completedAtEpochMs = completedAtEpochMs,
)

/**
 * Canceled-by and the cancel reason stay null when absent or unrecognised, rather than taking a
 * default.
 */
fun OrderDto.toClientJob() = ClientJob(
    id = id, status = orderStatus(), canceledBy = enumOrNull<JobActor>(canceledBy),
    cancelReason = enumOrNull(cancelReason), cancelNote = cancelNote,
)

/**
 * Events whose status the app does not know map to null, and callers such as timeline drop them
 * with mapNotNull. An unknown actor reads as System.
 */
fun TimelineDto.toEvent(): JobTimelineEvent? =
    enumOrNull<OrderStatus>(status)?.let { JobTimelineEvent(it, atEpochMs, enumOr(actor, JobActor.System)) }

/**
 * Each unknown rejection reason becomes Other, so the list keeps its length.
 */
fun VerificationDto.toVerification() = Verification(
    status = enumOr(status, VerificationStatus.NotStarted),
    reasons = reasons.map { enumOr(it, ru.meltara.domain.model.RejectionReason.Other) },
    complianceLockActive = complianceLockActive,
)

/**
 * The round trip with toDto below keeps every field, but an unknown type comes back as Car on the
 * next save.
 */
fun VehicleDto.toVehicle() = Vehicle(enumOr(type, VehicleType.Car), brand, model, year, color, licensePlate, photoUri)

fun Vehicle.toDto() = VehicleDto(type.name, brand, model, year, color, licensePlate, photoUri)

fun InboxItemDto.toItem() = WorkerInboxItem(
    id = id, jobId = jobId, orderType = enumOr(orderType, OrderType.Unspecified), pickup = pickup,
    destination = destination, price = price, kind = enumOr(kind, WorkerInboxKind.NewOffer),
    createdAtEpochMs = createdAtEpochMs, read = read,
)

/**
 * Writes enums by name, the inverse of toItem for every known kind and order type.
 */
fun WorkerInboxItem.toDto() =
    InboxItemDto(id, jobId, orderType.name, pickup, destination, price, kind.name, createdAtEpochMs, read)
