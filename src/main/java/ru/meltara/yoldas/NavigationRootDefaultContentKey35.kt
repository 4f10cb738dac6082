package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

/**
 * Holds no state, so one shared instance serves all callers and keys.
 */
object NavigationRootDefaultContentKey35 : (Any) -> Any {
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
