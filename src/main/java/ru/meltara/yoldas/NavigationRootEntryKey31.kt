package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey31 : (Any) -> Any {
    /**
     * The content key comes from defaultContentKey applied to the entry's key.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
