/*
 * Fallback screen resolver that, for any input, throws IllegalStateException naming the
 * unrecognized value.
 */
package ru.meltara.yoldas

internal object NavigationRootUnknownScreen : (Any?) -> Nothing {
    override fun invoke(it: Any?): Nothing = error("Unknown screen $it")
}
