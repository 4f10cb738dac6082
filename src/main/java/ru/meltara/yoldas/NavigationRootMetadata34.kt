/*
 * Acts as a function that ignores its argument and returns the constructor's map.
 */
package ru.meltara.yoldas

class NavigationRootMetadata34(private val metadata: Map<String, Any>) : (Any) -> Map<String, Any> {
    override fun invoke(ignored: Any): Map<String, Any> = metadata
}
