package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey27 : (Any) -> Any {
    /**
     * Delegates to defaultContentKey; equal arguments therefore yield equal content keys.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
