/*
 * Content-type function for history items that returns null for any item given.
 */
package ru.meltara.feature.orders.myorders

class MyOrdersHistoryItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
