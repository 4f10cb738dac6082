package ru.meltara.feature.nogaimap

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/** Routes of the map section; the map itself is a main route of the app. */
@Serializable
sealed interface NogaiMapRoute : NavKey {
    /** The offline geo data manager. */
    @Serializable
    data object GeoData : NogaiMapRoute
}

/** Registers the map routes as NavKey subclasses, so back stacks holding them can be saved. */
fun nogaiMapSerializersModule(): SerializersModule = SerializersModule {
    polymorphic(NavKey::class) {
        subclass(NogaiMapRoute.GeoData::class, NogaiMapRoute.GeoData.serializer())
    }
}
