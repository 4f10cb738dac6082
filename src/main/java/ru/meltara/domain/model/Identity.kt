package ru.meltara.domain.model

/** Where the app starts: intro, phone login, a registration step or the main shell. */
sealed interface StartupDestination {
    data object Onboarding : StartupDestination
    data object Phone : StartupDestination
    data class Registration(val progress: RegistrationProgress) : StartupDestination
    data object Main : StartupDestination
}

enum class RegistrationStep { Profile, Vehicle, Documents, Review, Verification }

/** How far the worker got through registration, as the backend reports it. */
data class RegistrationProgress(
    val profileComplete: Boolean = false,
    val vehicleComplete: Boolean = false,
    val submitted: Boolean = false,
    val verification: VerificationStatus = VerificationStatus.NotStarted,
) {
    /**
     * The first unfinished step of the app's flow (Profile, Vehicle, Review); once submitted, the
     * verification status screen. Documents is reached from Review and Verification only.
     */
    fun nextStep(): RegistrationStep = when {
        submitted -> RegistrationStep.Verification
        !profileComplete -> RegistrationStep.Profile
        !vehicleComplete -> RegistrationStep.Vehicle
        else -> RegistrationStep.Review
    }
}

enum class SessionLostCause { Expired, AccountSuspended, DeviceBanned, SignedOut }

enum class ConnectivityStatus { Online, Offline, Unreachable }

enum class AppearanceMode { System, Light, Dark }

fun resolveDark(mode: AppearanceMode, systemDark: Boolean): Boolean = when (mode) {
    AppearanceMode.System -> systemDark
    AppearanceMode.Light -> false
    AppearanceMode.Dark -> true
}

/** Which app a push device or live-activity token belongs to. */
enum class PushAppId(val wire: String) { Yoldas("yoldas") }

/** A phone number kept as its digits with the country code, e.g. "79001234567". */
@JvmInline
value class PhoneNumber(val digits: String) {
    /** Russian numbers as "+7 900 123-45-67"; any other as "+" and its digits. */
    fun formatted(): String {
        if (digits.isEmpty()) return ""
        if (digits.length != 11 || digits[0] != '7') return "+$digits"
        return "+7 ${digits.substring(1, 4)} ${digits.substring(4, 7)}-${digits.substring(7, 9)}-${digits.substring(9)}"
    }

    companion object {
        /** Parses typed input: "8 (900) 123-45-67", "+7900…" and 10 bare digits all give 7900…; else null. */
        fun parse(input: String): PhoneNumber? {
            val raw = input.filter(Char::isDigit)
            val digits = when {
                raw.length == 10 -> "7$raw"
                raw.length == 11 && raw[0] == '8' -> "7" + raw.substring(1)
                raw.length in 11..15 -> raw
                else -> return null
            }
            return PhoneNumber(digits)
        }
    }
}

/** The identity account as the backend knows it. */
data class AccountProfile(val phone: PhoneNumber?, val payAgreementAccepted: Boolean)
