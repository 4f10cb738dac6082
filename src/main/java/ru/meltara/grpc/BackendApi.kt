/*
 * Describes the backend service for gRPC calls: serializable request and reply classes, plus one
 * `MethodDescriptor` per call. Every descriptor is built by `method`, which pairs a
 * `JsonMarshaller` for the request type with one for the reply type and names the call under
 * `SERVICE`. `unary` is the shortcut for single-request, single-reply calls, and `watch` is the
 * only streaming one. `WireJson` skips unknown keys when decoding and leaves null properties out
 * when encoding, so absent optional fields decode to null or to their defaults.
 */
package ru.meltara.grpc

import io.grpc.MethodDescriptor
import java.io.InputStream
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/*
 * The backend's gRPC service, `yoldas.Backend`. Messages travel as JSON (kotlinx.serialization)
 * through [JsonMarshaller], so no generated code is needed. Enum-like fields carry the domain
 * enum's name. Every call but the auth ones needs `authorization: Bearer <access token>`.
 */

val WireJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/**
 * `stream` writes the value as a JSON string into bytes. `parse` reads the whole message into
 * memory before decoding it as UTF-8 JSON.
 */
class JsonMarshaller<T>(private val serializer: KSerializer<T>) : MethodDescriptor.Marshaller<T> {
    override fun stream(value: T): InputStream =
        WireJson.encodeToString(serializer, value).byteInputStream()

    override fun parse(stream: InputStream): T =
        WireJson.decodeFromString(serializer, stream.readBytes().decodeToString())
}

/**
 * The sign-in flow sends `RequestCode` with a phone and device id, then `SignIn` with the received
 * code; `Refresh` exchanges a refresh token for new tokens.
 */
@Serializable data class CodeRequest(val phone: String, val deviceId: String)
@Serializable data class CodeSent(val cooldownSeconds: Int)
@Serializable data class SignInRequest(val phone: String, val code: String, val deviceId: String)
/**
 * The lifetime of the refresh token is given in seconds as a Long.
 */
@Serializable data class TokensDto(val accessToken: String, val refreshToken: String, val refreshExpiresInSeconds: Long)
@Serializable data class SignInResult(val tokens: TokensDto)
@Serializable data class RefreshRequest(val refreshToken: String, val deviceId: String)

/** A request or reply that carries one string: an id, a media ref, a vehicle type, a filter. */
@Serializable data class Id(val id: String)
/**
 * Carries a list of ids, as used by `MarkInboxRead`.
 */
@Serializable data class Ids(val ids: List<String>)

/**
 * A point as latitude and longitude in doubles, used for the shift location, order points and
 * routes.
 */
@Serializable data class GeoDto(val lat: Double, val lon: Double)
@Serializable data class ProfileDto(val firstName: String, val lastName: String, val photoUri: String? = null)

/**
 * Only `type` is required. The other properties default to null, are left out of the JSON when
 * unset, and come back as null when absent.
 */
@Serializable
data class VehicleDto(
    val type: String,
    val brand: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val color: String? = null,
    val licensePlate: String? = null,
    val photoUri: String? = null,
)

/**
 * Missing `reasons` decode as an empty list, and a missing lock flag decodes as false.
 */
@Serializable
data class VerificationDto(
    val status: String,
    val reasons: List<String> = emptyList(),
    val complianceLockActive: Boolean = false,
)

/**
 * A document of a given kind, with `ref` left null when absent.
 */
@Serializable data class DocumentDto(val kind: String, val ref: String? = null)
@Serializable data class RequirementsDto(val requiredVehicleData: List<String>, val requiredDocuments: List<String>)
@Serializable data class PrefsDto(val newAvailableOrdersEnabled: Boolean)

/** The signed-in worker; [documents] are the ones the vehicle type requires. */
@Serializable
data class WorkerDto(
    val phone: String,
    val profile: ProfileDto? = null,
    val vehicle: VehicleDto? = null,
    val verification: VerificationDto,
    val documents: List<DocumentDto> = emptyList(),
    val payAgreementAccepted: Boolean = false,
)

/**
 * Returned by `SaveProfile` and `SaveVehicle`: the new verification state and whether a resubmit
 * is needed.
 */
@Serializable data class SaveResult(val verification: VerificationDto, val requiresResubmit: Boolean)
/**
 * The file bytes travel as base64 text inside the JSON. `kind` defaults to empty when absent.
 */
@Serializable data class MediaDto(val kind: String = "", val contentType: String, val base64: String)

@Serializable
data class InboxItemDto(
    val id: String,
    val jobId: String? = null,
    val orderType: String,
    val pickup: String,
    val destination: String,
    val price: String,
    val kind: String,
    val createdAtEpochMs: Long,
    val read: Boolean = false,
)

/** A blank [token] removes the device's token of that [kind] (fcm or live). */
@Serializable data class PushTokenDto(val token: String, val appId: String, val deviceId: String, val kind: String)
/**
 * The shift state travels as its status name only.
 */
@Serializable data class ShiftDto(val status: String)

/** One order as the worker sees it: an open offer, an assigned order or a finished one. */
@Serializable
data class OrderDto(
    val id: String,
    val type: String,
    val status: String,
    val pickup: String,
    val destination: String,
    val price: String,
    val tripDistance: String,
    val tripDuration: String,
    val tripDistanceMeters: Long,
    val tripDurationSeconds: Long,
    val routeIsApproximate: Boolean = true,
    val createdAtEpochMs: Long,
    val scheduledAtEpochMs: Long = 0,
    val pickupEtaEpochMs: Long = 0,
    val completedAtEpochMs: Long = 0,
    val pickupPoint: GeoDto? = null,
    val dropoffPoint: GeoDto? = null,
    val pickupComment: String? = null,
    val dropoffComment: String? = null,
    val partnerName: String = "",
    val customerName: String? = null,
    val customerPhone: String? = null,
    val packageDetails: String? = null,
    val scheduleReminder: String = "None",
    val canceledBy: String? = null,
    val cancelReason: String? = null,
    val cancelNote: String? = null,
)

/**
 * Sent with `AcceptOffer`, together with the order id and an idempotency key.
 */
@Serializable data class AcceptRequest(val orderId: String, val idempotencyKey: String)

/** [outcome] is Accepted, Taken, ActiveOrderExists or Unavailable. */
@Serializable
data class AcceptResult(val outcome: String, val assignment: String = "Unspecified", val order: OrderDto? = null)

/**
 * A step on an assigned order. [action]: EnRoute, Eta, ArrivedPickup, StartTrip,
 * ArrivedDestination, Complete, Reject, Cancel, NoShow, CancelScheduled.
 */
@Serializable
data class OrderAction(
    val orderId: String,
    val action: String,
    val etaMinutes: Int = 0,
    val reason: String? = null,
    val note: String? = null,
    val atPickup: Boolean = false,
    val idempotencyKey: String? = null,
)

/** [status] is an order status the order reached; [actor] is Driver, Customer, Dispatcher or System. */
@Serializable data class TimelineDto(val status: String, val atEpochMs: Long, val actor: String)

/**
 * A route is asked for between two points. The reply's points come with an approximate flag and a
 * duration in seconds.
 */
@Serializable data class RouteRequest(val from: GeoDto, val to: GeoDto)
@Serializable data class RouteDto(val points: List<GeoDto>, val isApproximate: Boolean, val durationSeconds: Long)

/** Pushed on [BackendApi.watch] when something the worker sees has changed (offers, orders, shift, inbox, worker). */
@Serializable data class Change(val topics: List<String>)

/**
 * Each property is a ready descriptor for one call on `SERVICE`; the method name string must match
 * the server's name exactly.
 */
object BackendApi {
    const val SERVICE = "yoldas.Backend"

    val requestCode = unary<CodeRequest, CodeSent>("RequestCode")
    val signIn = unary<SignInRequest, SignInResult>("SignIn")
    val refresh = unary<RefreshRequest, TokensDto>("Refresh")
    val logout = unary<RefreshRequest, Unit>("Logout")
    // `Unit` stands for an empty message; its serializer writes it as an empty JSON object.
    val deleteAccount = unary<Unit, Unit>("DeleteAccount")

    // Worker, profile, vehicle, media, preference, inbox and push registration calls.
    val getWorker = unary<Unit, WorkerDto>("GetWorker")
    val saveProfile = unary<ProfileDto, SaveResult>("SaveProfile")
    val saveVehicle = unary<VehicleDto, SaveResult>("SaveVehicle")
    val getRequirements = unary<Id, RequirementsDto>("GetRequirements")
    val uploadMedia = unary<MediaDto, Id>("UploadMedia")
    val getMedia = unary<Id, MediaDto>("GetMedia")
    val submitReview = unary<Unit, VerificationDto>("SubmitReview")
    val getPrefs = unary<Unit, PrefsDto>("GetPrefs")
    val updatePrefs = unary<PrefsDto, PrefsDto>("UpdatePrefs")
    val listInbox = unary<Unit, List<InboxItemDto>>("ListInbox")
    val recordInbox = unary<InboxItemDto, Unit>("RecordInbox")
    val markInboxRead = unary<Ids, Unit>("MarkInboxRead")
    val registerPush = unary<PushTokenDto, Unit>("RegisterPush")

    // Shift calls: going online sends the current position, and `UpdateLocation` reports later
    // positions.
    val getShift = unary<Unit, ShiftDto>("GetShift")
    val goOnline = unary<GeoDto, ShiftDto>("GoOnline")
    val goOffline = unary<Unit, ShiftDto>("GoOffline")
    val updateLocation = unary<GeoDto, Unit>("UpdateLocation")

    // Order calls. `ListHistory` sends its filter in an `Id`, and `Act` returns the order as it
    // stands after the action.
    val listOffers = unary<Unit, List<OrderDto>>("ListOffers")
    val getOrder = unary<Id, OrderDto>("GetOrder")
    val acceptOffer = unary<AcceptRequest, AcceptResult>("AcceptOffer")
    val rejectOffer = unary<Id, Unit>("RejectOffer")
    val listCurrent = unary<Unit, List<OrderDto>>("ListCurrent")
    val listUpcoming = unary<Unit, List<OrderDto>>("ListUpcoming")
    val listHistory = unary<Id, List<OrderDto>>("ListHistory")
    val act = unary<OrderAction, OrderDto>("Act")
    val timeline = unary<Id, List<TimelineDto>>("Timeline")
    val route = unary<RouteRequest, RouteDto>("Route")

    // Server streaming: one empty request is answered by a stream of `Change` messages.
    val watch: MethodDescriptor<Unit, Change> = method("Watch", MethodDescriptor.MethodType.SERVER_STREAMING)

    // Reified type parameters let `serializer<Q>()` and `serializer<R>()` be resolved for the
    // concrete classes at each call site.
    private inline fun <reified Q, reified R> unary(name: String): MethodDescriptor<Q, R> =
        method(name, MethodDescriptor.MethodType.UNARY)

    // `generateFullMethodName` joins the service and method names with a slash. For example,
    // "GetWorker" becomes "yoldas.Backend/GetWorker".
    private inline fun <reified Q, reified R> method(
        name: String,
        type: MethodDescriptor.MethodType,
    ): MethodDescriptor<Q, R> =
        MethodDescriptor.newBuilder(JsonMarshaller(serializer<Q>()), JsonMarshaller(serializer<R>()))
            .setType(type)
            .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
            .build()
}
