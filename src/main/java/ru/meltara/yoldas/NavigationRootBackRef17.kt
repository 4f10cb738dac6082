/*
 * Exposes onBack of a YoldasMoreCoordinator receiver as a no-argument function; a receiver of
 * another type fails with ClassCastException.
 */
package ru.meltara.yoldas

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigationRootBackRef17(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    YoldasMoreCoordinator::class.java,
    "onBack",
    "onBack()V",
    0,
), () -> Any? {
    override fun invoke() = (receiver as YoldasMoreCoordinator).onBack()
}
