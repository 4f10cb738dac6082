/*
 * Stands in for the Yoldas app's backend, which can't be had here. Not part of the app: it keeps
 * its state in memory and does the real work for every call of ru.meltara.grpc.BackendApi, plus
 * the SMS gateway's part (outbox) and the back office's (operator commands).
 */
package ru.meltara.stub.backend

import io.grpc.Status
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import ru.meltara.grpc.AcceptRequest
import ru.meltara.grpc.AcceptResult
import ru.meltara.grpc.CodeRequest
import ru.meltara.grpc.CodeSent
import ru.meltara.grpc.DocumentDto
import ru.meltara.grpc.GeoDto
import ru.meltara.grpc.InboxItemDto
import ru.meltara.grpc.MediaDto
import ru.meltara.grpc.OrderAction
import ru.meltara.grpc.OrderDto
import ru.meltara.grpc.PrefsDto
import ru.meltara.grpc.ProfileDto
import ru.meltara.grpc.PushTokenDto
import ru.meltara.grpc.Reasons
import ru.meltara.grpc.RefreshRequest
import ru.meltara.grpc.RequirementsDto
import ru.meltara.grpc.RouteDto
import ru.meltara.grpc.SaveResult
import ru.meltara.grpc.ShiftDto
import ru.meltara.grpc.SignInRequest
import ru.meltara.grpc.SignInResult
import ru.meltara.grpc.TimelineDto
import ru.meltara.grpc.TokensDto
import ru.meltara.grpc.VehicleDto
import ru.meltara.grpc.VerificationDto
import ru.meltara.grpc.WireJson
import ru.meltara.grpc.WorkerDto

/** An offer as the operator posts it (and as the seed file lists them). */
@Serializable
data class OfferSeed(
    val type: String,
    val pickup: String,
    val destination: String,
    val pickupPoint: GeoDto,
    val dropoffPoint: GeoDto,
    val price: Long,
    val scheduledInMinutes: Long = 0,
    val pickupComment: String? = null,
    val dropoffComment: String? = null,
    val partnerName: String = "",
    val customerName: String? = null,
    val customerPhone: String? = null,
    val packageDetails: String? = null,
)

data class Sms(val phone: String, val text: String)

fun fail(status: Status, reason: String): Nothing = throw status.withDescription(reason).asException()

class StubBackend(var clock: () -> Long = System::currentTimeMillis) {
    /** What the SMS gateway would have sent. */
    val outbox = CopyOnWriteArrayList<Sms>()
    var accessTtlSeconds = 15 * 60L
    var refreshTtlSeconds = 30 * 24 * 3600L
    var refreshCount = 0

    /** Phones or device ids the back office has blocked, with the reason the calls get. */
    val blocked = HashMap<String, String>()

    /** Topics changed by the calls since the server last told its watchers. */
    val pending = LinkedHashSet<String>()

    class Worker(val phone: String) {
        var profile: ProfileDto? = null
        var vehicle: VehicleDto? = null
        var status = "NotStarted"
        /** Set once approved, kept through a recheck (NotStarted, then Pending) until approved or rejected again. */
        var complianceLock = false
        var reasons = emptyList<String>()
        var prefs = PrefsDto(true)
        val payAgreementAccepted = false
        var online = false
        var location: GeoDto? = null
        val documents = HashMap<String, String>()
        val inbox = ArrayList<InboxItemDto>()
        val push = ArrayList<PushTokenDto>()
        val accepted = HashMap<String, AcceptResult>()
    }

    private class Session(val phone: String, val deviceId: String, val refreshExp: Long, var ended: Boolean = false)

    private class Order(val id: String, val seed: OfferSeed, val createdAt: Long, val scheduledAt: Long) {
        var status = "Open"
        var worker: String? = null
        var eta = 0L
        var completedAt = 0L
        var canceledBy: String? = null
        var cancelReason: String? = null
        var cancelNote: String? = null
        val rejectedBy = HashSet<String>()
        val timeline = ArrayList<TimelineDto>()
    }

    private class Otp(val code: String, val sentAt: Long)

    private val random = SecureRandom()
    private val codes = HashMap<String, Otp>()
    private val workers = HashMap<String, Worker>()
    private val access = HashMap<String, Pair<Session, Long>>()
    private val refresh = HashMap<String, Session>()
    private val orders = LinkedHashMap<String, Order>()
    private val media = HashMap<String, Pair<String, MediaDto>>()

    private val now get() = clock()

    private fun changed(vararg topics: String) {
        pending += topics
    }

    // --- Sign-in, tokens, account

    fun requestCode(r: CodeRequest): CodeSent {
        val phone = normalize(r.phone)
        checkBlocked(phone, r.deviceId)
        val last = codes[phone]
        val waited = last?.let { (now - it.sentAt) / 1000 } ?: Long.MAX_VALUE
        if (waited < CODE_COOLDOWN) return CodeSent((CODE_COOLDOWN - waited).toInt())
        val code = (100_000 + random.nextInt(900_000)).toString()
        codes[phone] = Otp(code, now)
        // An SMS gateway delivers the text to the phone. Here the message only goes into outbox,
        // and log prints the code, so a test can read the code from either place.
        outbox += Sms(phone, "Yoldas code: $code")
        log("SMS to $phone: code $code")
        return CodeSent(CODE_COOLDOWN.toInt())
    }

    fun signIn(r: SignInRequest): SignInResult {
        val phone = normalize(r.phone)
        val otp = codes[phone]
        if (otp == null || otp.code != r.code.trim() || now - otp.sentAt > CODE_TTL_MS) {
            fail(Status.INVALID_ARGUMENT, Reasons.INVALID_CODE)
        }
        checkBlocked(phone, r.deviceId)
        codes.remove(phone)
        workers.getOrPut(phone) { Worker(phone) }
        return SignInResult(issue(Session(phone, r.deviceId, now / 1000 + refreshTtlSeconds)))
    }

    fun refresh(r: RefreshRequest): TokensDto {
        refreshCount++
        val old = refresh.remove(r.refreshToken)
        if (old == null || old.ended || old.refreshExp <= now / 1000 || old.phone !in workers) {
            fail(Status.UNAUTHENTICATED, Reasons.SESSION_EXPIRED)
        }
        checkBlocked(old.phone, old.deviceId)
        old.ended = true
        return issue(Session(old.phone, old.deviceId, now / 1000 + refreshTtlSeconds))
    }

    fun logout(r: RefreshRequest) {
        val session = refresh.remove(r.refreshToken) ?: return
        session.ended = true
        workers[session.phone]?.push?.removeAll { it.deviceId == session.deviceId }
    }

    /** The worker the access token belongs to; an unknown, expired or ended token is refused. */
    fun worker(accessToken: String?): Worker {
        val (session, exp) = access[accessToken] ?: fail(Status.UNAUTHENTICATED, Reasons.SESSION_EXPIRED)
        if (session.ended) fail(Status.UNAUTHENTICATED, Reasons.SESSION_EXPIRED)
        if (exp <= now / 1000) fail(Status.UNAUTHENTICATED, Reasons.TOKEN_EXPIRED)
        checkBlocked(session.phone, session.deviceId)
        return workers[session.phone] ?: fail(Status.UNAUTHENTICATED, Reasons.SESSION_EXPIRED)
    }

    fun deleteAccount(w: Worker) {
        workers.remove(w.phone)
        (access.values.map { it.first } + refresh.values).filter { it.phone == w.phone }.forEach { it.ended = true }
        orders.values.filter { it.worker == w.phone && it.status !in TERMINAL }.forEach { reopen(it, w) }
        changed("offers")
    }

    private fun issue(session: Session): TokensDto {
        val exp = now / 1000 + accessTtlSeconds
        val enc = Base64.getUrlEncoder().withoutPadding()
        fun part(json: String) = enc.encodeToString(json.toByteArray())
        // The JWT standard gives an unsecured token (alg none) an empty third part. Here the third
        // part is a random string instead. The stub never decodes or checks the token: it looks
        // the whole string up in access, so the sub and exp inside it are informational only.
        val accessToken = part("""{"alg":"none","typ":"JWT"}""") + "." +
            part("""{"sub":"${session.phone}","exp":$exp}""") + "." + randomToken()
        val refreshToken = randomToken()
        // Expiry and ending are enforced only through these two maps. An access token stays in
        // access after its session ends or its time runs out, and worker refuses it because of the
        // stored Session.ended and exp.
        access[accessToken] = session to exp
        refresh[refreshToken] = session
        return TokensDto(accessToken, refreshToken, refreshTtlSeconds)
    }

    private fun randomToken() =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun checkBlocked(phone: String, deviceId: String) {
        (blocked[phone] ?: blocked[deviceId])?.let { fail(Status.PERMISSION_DENIED, it) }
    }

    // --- Worker profile, vehicle, review

    fun workerDto(w: Worker) = WorkerDto(
        phone = w.phone,
        profile = w.profile,
        vehicle = w.vehicle,
        verification = verification(w),
        documents = w.vehicle?.let { v -> requirements(v.type).requiredDocuments.map { DocumentDto(it, w.documents[it]) } }
            .orEmpty(),
        payAgreementAccepted = w.payAgreementAccepted,
    )

    private fun verification(w: Worker) = VerificationDto(w.status, w.reasons, w.complianceLock)

    fun requirements(type: String): RequirementsDto =
        REQUIREMENTS[type] ?: fail(Status.INVALID_ARGUMENT, "unknown_vehicle_type")

    fun saveProfile(w: Worker, p: ProfileDto): SaveResult {
        if (p.firstName.isBlank() || p.lastName.isBlank()) fail(Status.INVALID_ARGUMENT, "missing_field:Name")
        val changed = w.profile != p
        w.profile = p
        return saved(w, changed)
    }

    fun saveVehicle(w: Worker, v: VehicleDto): SaveResult {
        val values = mapOf(
            "Brand" to v.brand, "Model" to v.model, "Year" to v.year?.toString(), "Color" to v.color,
            "LicensePlate" to v.licensePlate, "Photo" to v.photoUri,
        )
        requirements(v.type).requiredVehicleData.firstOrNull { it != "Type" && values[it].isNullOrBlank() }
            ?.let { fail(Status.INVALID_ARGUMENT, "missing_field:$it") }
        val old = w.vehicle
        if (w.complianceLock && old != null && (old.type != v.type || old.licensePlate != v.licensePlate)) {
            fail(Status.FAILED_PRECONDITION, Reasons.FIELD_LOCKED)
        }
        w.vehicle = v
        return saved(w, old != v)
    }

    /** A change to details already reviewed (or under review) sends the worker back to review. */
    private fun saved(w: Worker, changed: Boolean): SaveResult {
        val resubmit = changed && w.status != "NotStarted"
        if (resubmit) {
            w.status = "NotStarted"
            w.reasons = emptyList()
            w.online = false
        }
        changed("worker", "shift")
        return SaveResult(verification(w), resubmit)
    }

    fun uploadMedia(w: Worker, m: MediaDto): String {
        if (m.base64.isEmpty()) fail(Status.INVALID_ARGUMENT, "empty_media")
        val ref = "media://asset/${UUID.randomUUID()}"
        media[ref] = w.phone to m
        return ref
    }

    fun media(w: Worker, ref: String): MediaDto =
        media[ref]?.takeIf { it.first == w.phone }?.second ?: fail(Status.NOT_FOUND, "media_not_found")

    fun submitReview(w: Worker): VerificationDto {
        if (w.profile == null || w.vehicle == null) fail(Status.FAILED_PRECONDITION, "registration_incomplete")
        if (w.status != "Approved") w.status = "Pending"
        w.reasons = emptyList()
        changed("worker")
        return verification(w)
    }

    /** Back office: the worker's documents were checked in person; every document kind is on file. */
    fun receiveDocuments(phone: String) {
        val w = workers[normalize(phone)] ?: fail(Status.NOT_FOUND, "worker_not_found")
        REQUIREMENTS.getValue("Car").requiredDocuments.forEach { w.documents[it] = "media://asset/document-$it" }
        changed("worker")
    }

    /** Back office: approve the worker's registration. */
    fun approve(phone: String) {
        val w = workers[normalize(phone)] ?: fail(Status.NOT_FOUND, "worker_not_found")
        w.status = "Approved"
        w.reasons = emptyList()
        w.complianceLock = true
        changed("worker")
    }

    /** Back office: reject the worker's registration with reasons. */
    fun reject(phone: String, reasons: List<String>) {
        val w = workers[normalize(phone)] ?: fail(Status.NOT_FOUND, "worker_not_found")
        w.status = "Rejected"
        w.reasons = reasons
        w.complianceLock = false
        w.online = false
        changed("worker", "shift")
    }

    fun updatePrefs(w: Worker, p: PrefsDto): PrefsDto = p.also { w.prefs = it }

    /** Keeps an item already there (and its read mark). */
    fun recordInbox(w: Worker, item: InboxItemDto) {
        if (w.inbox.none { it.id == item.id }) w.inbox += item.copy(read = false)
        changed("inbox")
    }

    fun markRead(w: Worker, ids: List<String>) {
        w.inbox.replaceAll { if (it.id in ids) it.copy(read = true) else it }
        changed("inbox")
    }

    fun registerPush(w: Worker, t: PushTokenDto) {
        w.push.removeAll { it.deviceId == t.deviceId && it.kind == t.kind }
        if (t.token.isNotBlank()) w.push += t
    }

    // --- Shift and location

    fun shift(w: Worker) = ShiftDto(
        when {
            !w.online -> "Offline"
            current(w).isNotEmpty() -> "Busy"
            else -> "Online"
        },
    )

    fun goOnline(w: Worker, at: GeoDto): ShiftDto {
        if (w.status != "Approved") fail(Status.FAILED_PRECONDITION, Reasons.ONBOARDING_REQUIRED)
        w.online = true
        w.location = at
        changed("shift")
        return shift(w)
    }

    fun goOffline(w: Worker): ShiftDto {
        w.online = false
        changed("shift")
        return shift(w)
    }

    fun updateLocation(w: Worker, at: GeoDto) {
        w.location = at
    }

    // --- Offers and orders

    /** Back office: post an offer; every approved worker gets an inbox item. */
    fun postOffer(seed: OfferSeed): OrderDto {
        checkOrderType(seed.type)
        val scheduledAt = if (seed.scheduledInMinutes > 0) now + seed.scheduledInMinutes * 60_000 else 0L
        val order = Order("ord-${orders.size + 1}-${randomToken().take(6)}", seed, now, scheduledAt)
        orders[order.id] = order
        workers.values.filter { it.status == "Approved" }.forEach { inbox(it, order, "NewOffer") }
        changed("offers")
        return dto(order)
    }

    fun seed(json: String) = WireJson.decodeFromString(ListSerializer(OfferSeed.serializer()), json).map(::postOffer)

    /** Back office: the customer cancels the order. */
    fun cancelOrder(orderId: String) {
        val order = orders[orderId]?.takeIf { it.status !in TERMINAL } ?: fail(Status.NOT_FOUND, "order_not_found")
        cancel(order, "Customer", "CustomerRequest", null)
        order.worker?.let(workers::get)?.let { inbox(it, order, "OrderCanceled") }
        changed("offers", "orders", "shift", "inbox")
    }

    fun offers(w: Worker) = orders.values.filter { it.status == "Open" && w.phone !in it.rejectedBy }
        .sortedByDescending { it.createdAt }.map(::dto)

    fun order(w: Worker, id: String): OrderDto = dto(visible(w, id))

    fun timeline(w: Worker, id: String): List<TimelineDto> = visible(w, id).timeline

    private fun visible(w: Worker, id: String): Order =
        orders[id]?.takeIf { it.worker == w.phone || it.status == "Open" && w.phone !in it.rejectedBy }
            ?: fail(Status.NOT_FOUND, "order_not_found")

    fun accept(w: Worker, r: AcceptRequest): AcceptResult {
        w.accepted[r.idempotencyKey]?.let { return it }
        if (w.status != "Approved") fail(Status.FAILED_PRECONDITION, Reasons.ONBOARDING_REQUIRED)
        val o = orders[r.orderId]
        val result = when {
            o == null || w.phone in o.rejectedBy -> AcceptResult("Unavailable")
            o.worker == w.phone -> AcceptResult("Accepted", assignment(o), dto(o))
            o.worker != null -> AcceptResult("Taken")
            o.status != "Open" -> AcceptResult("Unavailable")
            o.scheduledAt == 0L && current(w).isNotEmpty() -> AcceptResult("ActiveOrderExists")
            else -> {
                o.worker = w.phone
                o.status = "Accepted"
                event(o, "Accepted")
                inbox(w, o, "OrderAccepted")
                changed("offers", "orders", "shift", "inbox")
                AcceptResult("Accepted", assignment(o), dto(o))
            }
        }
        if (result.outcome == "Accepted") w.accepted[r.idempotencyKey] = result
        return result
    }

    fun rejectOffer(w: Worker, id: String) {
        val o = orders[id] ?: fail(Status.NOT_FOUND, "order_not_found")
        if (o.status == "Open") o.rejectedBy += w.phone
        changed("offers")
    }

    fun current(w: Worker) = mine(w).filter { it.status !in TERMINAL && !upcoming(it) }.map(::dto)

    fun upcoming(w: Worker) = mine(w).filter(::upcoming).sortedBy { it.scheduledAt }.map(::dto)

    fun history(w: Worker, filter: String) = mine(w).filter { it.status == filter }
        .sortedByDescending { it.timeline.last().atEpochMs }.map(::dto)

    private fun mine(w: Worker) = orders.values.filter { it.worker == w.phone }

    /** A booked order stays upcoming until its time comes or the worker sets off. */
    private fun upcoming(o: Order) = o.status == "Accepted" && o.scheduledAt > now

    private fun assignment(o: Order) = if (upcoming(o)) "Upcoming" else "Current"

    fun act(w: Worker, a: OrderAction): OrderDto {
        val o = orders[a.orderId] ?: fail(Status.NOT_FOUND, "order_not_found")
        val giveBack = a.action == "Reject" || a.action == "CancelScheduled"
        // A repeated give-back finds the order already handed on.
        if (giveBack && o.worker != w.phone && w.phone in o.rejectedBy) return dto(o)
        if (o.worker != w.phone) fail(Status.NOT_FOUND, "order_not_found")
        fun need(vararg states: String) {
            if (o.status !in states) fail(Status.FAILED_PRECONDITION, "invalid_transition:${o.status}")
        }
        fun eta() {
            o.eta = now + a.etaMinutes.coerceAtLeast(0) * 60_000L
        }
        when (a.action) {
            "EnRoute" -> { need("Accepted"); eta(); move(o, "Arriving") }
            "Eta" -> { need("Accepted", "Arriving"); eta() }
            "ArrivedPickup" -> { need("Accepted", "Arriving"); move(o, "Arrived") }
            "StartTrip" -> { need("Arrived"); move(o, "InProgress") }
            "ArrivedDestination" -> { need("InProgress"); move(o, "ArrivedAtDestination") }
            "Complete" -> if (o.status != "Completed") {
                need("InProgress", "ArrivedAtDestination")
                o.completedAt = now
                move(o, "Completed")
            }
            "Reject", "CancelScheduled" -> { need("Accepted"); reopen(o, w) }
            "Cancel" -> { need(*ACTIVE); cancel(o, "Driver", a.reason, a.note) }
            "NoShow" -> { need(if (a.atPickup) "Arrived" else "ArrivedAtDestination"); cancel(o, "Driver", a.reason, a.note) }
            else -> fail(Status.INVALID_ARGUMENT, "unknown_action")
        }
        changed("offers", "orders", "shift")
        return dto(o)
    }

    private fun move(o: Order, status: String) {
        o.status = status
        event(o, status)
    }

    /** The order goes back on offer to the other workers, with a fresh history. */
    private fun reopen(o: Order, w: Worker) {
        o.worker = null
        o.status = "Open"
        o.eta = 0
        o.rejectedBy += w.phone
        o.timeline.clear()
    }

    private fun cancel(o: Order, by: String, reason: String?, note: String?) {
        o.status = "Canceled"
        o.canceledBy = by
        o.cancelReason = reason
        o.cancelNote = note
        event(o, "Canceled", by)
    }

    private fun event(o: Order, status: String, actor: String = "Driver") {
        o.timeline += TimelineDto(status, now, actor)
    }

    private fun inbox(w: Worker, o: Order, kind: String) {
        val item = InboxItemDto(
            "$kind:${o.id}", o.id, o.seed.type, o.seed.pickup, o.seed.destination, money(o.seed.price), kind, now,
        )
        recordInbox(w, item)
    }

    private fun dto(o: Order): OrderDto {
        val meters = distanceMeters(o.seed.pickupPoint, o.seed.dropoffPoint)
        val seconds = meters * 3600 / CITY_SPEED_M_PER_H
        val left = o.scheduledAt - now
        return OrderDto(
            id = o.id, type = o.seed.type, status = o.status,
            pickup = o.seed.pickup, destination = o.seed.destination, price = money(o.seed.price),
            tripDistance = "%.1f км".format(java.util.Locale.forLanguageTag("ru"), meters / 1000.0),
            tripDuration = "${(seconds + 59) / 60} мин",
            tripDistanceMeters = meters, tripDurationSeconds = seconds,
            createdAtEpochMs = o.createdAt, scheduledAtEpochMs = o.scheduledAt,
            pickupEtaEpochMs = o.eta, completedAtEpochMs = o.completedAt,
            pickupPoint = o.seed.pickupPoint, dropoffPoint = o.seed.dropoffPoint,
            pickupComment = o.seed.pickupComment, dropoffComment = o.seed.dropoffComment,
            partnerName = o.seed.partnerName, customerName = o.seed.customerName,
            customerPhone = o.seed.customerPhone, packageDetails = o.seed.packageDetails,
            scheduleReminder = when {
                !upcoming(o) -> "None"
                left <= 10 * 60_000 -> "In10Min"
                left <= 30 * 60_000 -> "In30Min"
                else -> "None"
            },
            canceledBy = o.canceledBy, cancelReason = o.cancelReason, cancelNote = o.cancelNote,
        )
    }

    // --- Routes

    /** No routing engine here: a straight line between the two points, marked approximate. */
    fun route(from: GeoDto, to: GeoDto) =
        RouteDto(listOf(from, to), isApproximate = true, durationSeconds = distanceMeters(from, to) * 3600 / CITY_SPEED_M_PER_H)

    private fun checkOrderType(type: String) {
        if (type !in setOf("Taxi", "Delivery", "Package")) fail(Status.INVALID_ARGUMENT, "unknown_order_type")
    }

    companion object {
        const val CODE_COOLDOWN = 60L
        const val CODE_TTL_MS = 5 * 60_000L
        const val CITY_SPEED_M_PER_H = 25_000L
        private val TERMINAL = setOf("Completed", "Canceled")
        private val ACTIVE = arrayOf("Accepted", "Arriving", "Arrived", "InProgress", "ArrivedAtDestination")
        private val ALL_DOCUMENTS = listOf(
            "DriverLicenseFront", "DriverLicenseBack", "VehicleRegistration",
            "VehiclePhotoFront", "VehiclePhotoRear", "VehiclePhotoSide",
        )
        val REQUIREMENTS = mapOf(
            "Car" to RequirementsDto(listOf("Type", "Brand", "Model", "Year", "Color", "LicensePlate", "Photo"), ALL_DOCUMENTS),
            "Motorcycle" to RequirementsDto(listOf("Type", "Brand", "Model", "Color", "LicensePlate", "Photo"), ALL_DOCUMENTS.take(4)),
            "Scooter" to RequirementsDto(listOf("Type", "Brand", "Color", "Photo"), listOf("VehiclePhotoFront")),
            "Bicycle" to RequirementsDto(listOf("Type", "Color"), emptyList()),
        )

        fun normalize(phone: String): String {
            val digits = phone.filter(Char::isDigit)
            if (digits.length !in 10..15) fail(Status.INVALID_ARGUMENT, "invalid_phone")
            return "+$digits"
        }

        /** As the app shows prices: "1 250 ₽". */
        fun money(amount: Long) = amount.toString().reversed().chunked(3).joinToString(" ").reversed() + " ₽"

        fun distanceMeters(a: GeoDto, b: GeoDto): Long {
            val r = 6_371_000.0
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLon = Math.toRadians(b.lon - a.lon)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2) * sin(dLon / 2)
            return (2 * r * atan2(sqrt(h), sqrt(1 - h))).roundToLong()
        }

        fun log(line: String) = println("[yoldas-backend] $line")
    }
}
