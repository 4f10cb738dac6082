package ru.meltara.yoldas

import androidx.navigation3.runtime.defaultContentKey

internal object NavigationRootEntryKey23 : (Any) -> Any {
    /**
     * Delegates directly to defaultContentKey with no change to the result.
     */
    override fun invoke(it: Any): Any = defaultContentKey(it)
}
