/*
 * Content-type function for current-order items that returns null for any item given.
 */
package ru.meltara.feature.orders.myorders

class MyOrdersCurrentItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
