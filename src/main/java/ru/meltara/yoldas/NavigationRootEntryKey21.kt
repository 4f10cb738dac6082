package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey21 : (Any) -> Any {
    /**
     * The key is produced only by defaultContentKey from this argument.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
