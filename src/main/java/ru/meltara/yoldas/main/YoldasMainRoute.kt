/*
 * Defines the main navigation's destinations as serializable NavKey objects with no fields. It
 * also builds a serializers module that registers each one polymorphically under NavKey, so values
 * held as NavKey can be encoded and restored. A small extension then decides from the route
 * whether the bottom bar shows.
 */
package ru.meltara.yoldas.main

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/**
 * Sealed, so every destination is known at compile time. Adding a route still needs its own
 * subclass line in the module below, because the sealed hierarchy alone does not register it under
 * NavKey.
 */
@Serializable
sealed interface YoldasMainRoute : NavKey {
    @Serializable
    data object Earnings : YoldasMainRoute

    @Serializable
    data object More : YoldasMainRoute

    @Serializable
    data object Profile : YoldasMainRoute

    @Serializable
    data object ProfileEdit : YoldasMainRoute

    @Serializable
    data object Vehicle : YoldasMainRoute

    @Serializable
    data object Documents : YoldasMainRoute

    @Serializable
    data object Review : YoldasMainRoute

    @Serializable
    data object Verification : YoldasMainRoute

    @Serializable
    data object Notifications : YoldasMainRoute

    @Serializable
    data object NotificationSettings : YoldasMainRoute

    @Serializable
    data object Support : YoldasMainRoute

    @Serializable
    data object Settings : YoldasMainRoute

    @Serializable
    data object NogaiMap : YoldasMainRoute
}

fun yoldasMainSerializersModule(): SerializersModule = SerializersModule {
    // Routes are registered under NavKey rather than YoldasMainRoute, so a value typed as NavKey
    // can be matched to its serializer. A route missing here fails to serialize when it is held as
    // NavKey.
    polymorphic(NavKey::class) {
        subclass(YoldasMainRoute.Earnings::class, YoldasMainRoute.Earnings.serializer())
        subclass(YoldasMainRoute.More::class, YoldasMainRoute.More.serializer())
        subclass(YoldasMainRoute.Profile::class, YoldasMainRoute.Profile.serializer())
        subclass(YoldasMainRoute.ProfileEdit::class, YoldasMainRoute.ProfileEdit.serializer())
        subclass(YoldasMainRoute.Vehicle::class, YoldasMainRoute.Vehicle.serializer())
        subclass(YoldasMainRoute.Documents::class, YoldasMainRoute.Documents.serializer())
        subclass(YoldasMainRoute.Review::class, YoldasMainRoute.Review.serializer())
        subclass(YoldasMainRoute.Verification::class, YoldasMainRoute.Verification.serializer())
        subclass(
            YoldasMainRoute.Notifications::class,
            YoldasMainRoute.Notifications.serializer()
        )
        subclass(
            YoldasMainRoute.NotificationSettings::class,
            YoldasMainRoute.NotificationSettings.serializer()
        )
        subclass(YoldasMainRoute.Support::class, YoldasMainRoute.Support.serializer())
        subclass(YoldasMainRoute.Settings::class, YoldasMainRoute.Settings.serializer())
        // With this line, all thirteen objects declared above are registered, one subclass entry
        // each.
        subclass(YoldasMainRoute.NogaiMap::class, YoldasMainRoute.NogaiMap.serializer())
    }
}

// Only the top-level tabs keep the bottom bar visible.
fun YoldasMainRoute.hidesBottomBar(): Boolean =
    this != YoldasMainRoute.Earnings && this != YoldasMainRoute.More
