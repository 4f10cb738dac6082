package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey3 : (Any) -> Any {
    /**
     * The key is derived only through defaultContentKey; no other input affects it.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
