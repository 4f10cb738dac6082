package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey29 : (Any) -> Any {
    /**
     * The key is whatever defaultContentKey returns for this argument, unchanged.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
