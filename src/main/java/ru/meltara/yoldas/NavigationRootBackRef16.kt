/*
 * Wraps a YoldasMoreCoordinator as a no-argument callable reference to onBack; invoking it casts
 * the receiver and calls onBack.
 */
package ru.meltara.yoldas

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigationRootBackRef16(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    YoldasMoreCoordinator::class.java,
    "onBack",
    "onBack()V",
    0,
), () -> Any? {
    override fun invoke() = (receiver as YoldasMoreCoordinator).onBack()
}
