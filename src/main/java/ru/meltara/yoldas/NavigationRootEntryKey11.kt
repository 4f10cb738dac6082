package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey11 : (Any) -> Any {
    /**
     * Delegates to defaultContentKey, so the key depends only on the argument.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
