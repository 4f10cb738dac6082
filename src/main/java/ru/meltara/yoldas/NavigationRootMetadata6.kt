/*
 * Function wrapper that always yields its constructor map and ignores its input.
 */
package ru.meltara.yoldas

class NavigationRootMetadata6(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(ignored: Any): Map<String, Any> = metadata
}
