package ru.meltara.feature.auth

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/** The sign-in steps: intro carousel, phone, and the code sent to [Otp.phone]. */
@Serializable
sealed interface AuthRoute : NavKey {
    @Serializable data object Onboarding : AuthRoute
    @Serializable data object Phone : AuthRoute

    /** [cooldownSeconds] is how long the backend makes the driver wait before a new code. */
    @Serializable data class Otp(val phone: String, val cooldownSeconds: Int) : AuthRoute
}

/** Every auth route, so the back stack can be saved and restored. */
fun authSerializersModule(): SerializersModule = SerializersModule {
    polymorphic(NavKey::class) {
        subclass(AuthRoute.Onboarding::class, AuthRoute.Onboarding.serializer())
        subclass(AuthRoute.Phone::class, AuthRoute.Phone.serializer())
        subclass(AuthRoute.Otp::class, AuthRoute.Otp.serializer())
    }
}
