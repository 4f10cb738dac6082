/*
 * Connects the onboarding routes to kotlinx serialization and maps domain registration steps to
 * routes. JvmName fixes the JVM facade class name.
 */
@file:JvmName("DriverOnboardingRouteKt")

package ru.meltara.feature.driveronboarding

import androidx.navigation3.runtime.NavKey

import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

import ru.meltara.domain.model.RegistrationStep

/**
 * Registers each route object as a polymorphic subclass of NavKey, so values typed as NavKey can
 * be encoded and decoded. A route not listed here cannot be serialized through NavKey.
 */
fun driverOnboardingSerializersModule(): SerializersModule = SerializersModule {
    polymorphic(NavKey::class) {
        subclass(DriverOnboardingRoute.Profile::class, DriverOnboardingRoute.Profile.serializer())
        subclass(DriverOnboardingRoute.Vehicle::class, DriverOnboardingRoute.Vehicle.serializer())
        subclass(DriverOnboardingRoute.Documents::class, DriverOnboardingRoute.Documents.serializer())
        subclass(DriverOnboardingRoute.Review::class, DriverOnboardingRoute.Review.serializer())
        subclass(DriverOnboardingRoute.Verification::class, DriverOnboardingRoute.Verification.serializer())
    }
}

/**
 * The when has no else branch, so a new RegistrationStep value stops compilation until it is
 * mapped. Each step maps to the route of the same name; for example, Review becomes
 * DriverOnboardingRoute.Review.
 */
fun RegistrationStep.toRoute(): DriverOnboardingRoute = when (this) {
    RegistrationStep.Profile      -> DriverOnboardingRoute.Profile
    RegistrationStep.Vehicle      -> DriverOnboardingRoute.Vehicle
    RegistrationStep.Documents    -> DriverOnboardingRoute.Documents
    RegistrationStep.Review       -> DriverOnboardingRoute.Review
    RegistrationStep.Verification -> DriverOnboardingRoute.Verification
}
