package ru.meltara.domain.model

data class DriverProfile(
    val firstName: String,
    val lastName: String,
    val photoUri: String?,
)

/** Entry order is the order of the type chips. */
enum class VehicleType { Car, Motorcycle, Bicycle, Scooter }

/** Vehicle data a vehicle type may require. */
enum class VehicleDataField { Type, Brand, Model, Year, Color, LicensePlate, Photo }

/** Fields not required for the vehicle's type are null. */
data class Vehicle(
    val type: VehicleType,
    val brand: String? = null,
    val model: String? = null,
    val year: Int? = null,
    val color: String? = null,
    val licensePlate: String? = null,
    val photoUri: String? = null,
)

/** What a vehicle type requires from the worker. */
data class DriverRequirements(
    val requiredVehicleData: Set<VehicleDataField>,
    val requiredDocuments: List<DocumentKind>,
)

enum class DocumentKind {
    DriverLicenseFront,
    DriverLicenseBack,
    VehicleRegistration,
    VehiclePhotoFront,
    VehiclePhotoRear,
    VehiclePhotoSide,
}

/** One document of a kind; mediaRef is null until something is uploaded. */
data class DocumentSlot(val kind: DocumentKind, val mediaRef: String?) {
    val isFilled: Boolean get() = !mediaRef.isNullOrBlank()
}

data class RegistrationReview(
    val profile: DriverProfile?,
    val vehicle: Vehicle?,
    val requirements: DriverRequirements,
    val documents: List<DocumentSlot>,
)

enum class VerificationStatus { Approved, Pending, Rejected, NotStarted }

enum class RejectionReason {
    DocumentsUnreadable,
    DocumentsExpired,
    DataMismatch,
    PhotoMismatch,
    VehicleNotEligible,
    Other,
}

/** complianceLockActive: identity fields (vehicle type, plate) are locked while a recheck runs. */
data class Verification(
    val status: VerificationStatus,
    val reasons: List<RejectionReason> = emptyList(),
    val complianceLockActive: Boolean = false,
)

/** requiresResubmit: the change invalidated the approval, so the worker must resubmit for review. */
data class ProfileSaveResult(val requiresResubmit: Boolean)

data class VehicleSaveResult(val verification: Verification, val requiresResubmit: Boolean)

data class NotificationPreferences(val newAvailableOrdersEnabled: Boolean)

// Russian plates: letter, three digits, two letters, two- or three-digit region ("А123ВС77").
// Only the twelve Cyrillic letters that have a Latin look-alike are used on plates.

private const val PlateLetters = "АВЕКМНОРСТУХ"
private const val LatinLookAlikes = "ABEKMHOPCTYX"
private val PlateShape = Regex("^([$PlateLetters])(\\d{3})([$PlateLetters]{2})(\\d{2,3})$")

/** Upper case, Latin look-alikes turned Cyrillic, everything but plate letters and digits dropped. */
fun String.normalizeLicensePlate(): String = buildString {
    for (c in this@normalizeLicensePlate.uppercase()) {
        val latin = LatinLookAlikes.indexOf(c)
        when {
            latin >= 0 -> append(PlateLetters[latin])
            c in PlateLetters || c in '0'..'9' -> append(c)
        }
    }
}

/** A complete plate as "А 123 ВС 77" (region after the last space); any other text unchanged. */
fun formatLicensePlateDisplay(plate: String): String {
    val m = PlateShape.matchEntire(plate.normalizeLicensePlate()) ?: return plate
    val (letter, digits, series, region) = m.destructured
    return "$letter $digits $series $region"
}

@JvmName("formatLicensePlateDisplayExt")
fun String.formatLicensePlateDisplay(): String = formatLicensePlateDisplay(this)

/**
 * A plate being typed, grouped as far as it follows the plate shape: "А1" → "А 1", "А123В" →
 * "А 123 В". Input that leaves the shape is returned normalized, without spaces.
 */
fun formatLicensePlateTyping(plate: String): String {
    val raw = plate.normalizeLicensePlate()
    val groups = listOf(0..0, 1..3, 4..5, 6..8)
    val parts = mutableListOf<String>()
    for ((index, range) in groups.withIndex()) {
        if (raw.length <= range.first) break
        val part = raw.substring(range.first, minOf(raw.length, range.last + 1))
        val fits = if (index % 2 == 0 && index < 3) part.all { it in PlateLetters } else part.all(Char::isDigit)
        if (!fits) return raw
        parts += part
    }
    return parts.joinToString(" ")
}
