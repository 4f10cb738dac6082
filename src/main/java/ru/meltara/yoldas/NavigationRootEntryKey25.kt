package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey25 : (Any) -> Any {
    /**
     * Content key depends only on defaultContentKey applied to the argument.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
