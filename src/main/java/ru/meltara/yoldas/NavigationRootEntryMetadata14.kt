/*
 * Ignores its argument and returns the same captured metadata map every time.
 */
package ru.meltara.yoldas

internal class NavigationRootEntryMetadata14(
    private val metadata: Map<String, Any>,
) : (Any?) -> Map<String, Any> {
    override fun invoke(it: Any?): Map<String, Any> = metadata
}
