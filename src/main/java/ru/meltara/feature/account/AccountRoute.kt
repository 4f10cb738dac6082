package ru.meltara.feature.account

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

/** Routes of the account section. */
@Serializable
sealed interface AccountRoute : NavKey {
    /** Asks to confirm deleting the account. */
    @Serializable
    data object DeleteConfirm : AccountRoute
}

/** Registers the account routes as NavKey subclasses, so back stacks holding them can be saved. */
fun accountSerializersModule(): SerializersModule = SerializersModule {
    polymorphic(NavKey::class) {
        subclass(AccountRoute.DeleteConfirm::class, AccountRoute.DeleteConfirm.serializer())
    }
}
