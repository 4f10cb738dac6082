/*
 * Content-type function for upcoming items that returns null for any item given.
 */
package ru.meltara.feature.orders.myorders

class MyOrdersUpcomingItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
