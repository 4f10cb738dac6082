package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey15 : (Any) -> Any {
    /**
     * Content key comes straight from defaultContentKey with no extra transformation.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
