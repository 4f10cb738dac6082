package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

/**
 * Stateless singleton; each key goes straight to the library's defaultContentKey.
 */
object NavigationRootDefaultContentKey33 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
