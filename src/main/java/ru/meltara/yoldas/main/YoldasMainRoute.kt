package ru.meltara.yoldas.main

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/**
 *  Type-safe navigation destinations of the main screen.
 */
@Serializable
sealed interface YoldasMainRoute : NavKey {
    @Serializable data object Documents : YoldasMainRoute
    @Serializable data object Earnings : YoldasMainRoute
    @Serializable data object More : YoldasMainRoute
    @Serializable data object NogaiMap : YoldasMainRoute
    @Serializable data object NotificationSettings : YoldasMainRoute
    @Serializable data object Notifications : YoldasMainRoute
    @Serializable data object Profile : YoldasMainRoute
    @Serializable data object ProfileEdit : YoldasMainRoute
    @Serializable data object Review : YoldasMainRoute
    @Serializable data object Settings : YoldasMainRoute
    @Serializable data object Support : YoldasMainRoute
    @Serializable data object Vehicle : YoldasMainRoute
    @Serializable data object Verification : YoldasMainRoute
}
