/*
 * Binds onBack on a YoldasMoreCoordinator receiver as a callable reference; invoke casts the
 * receiver and forwards the call.
 */
package ru.meltara.yoldas

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigationRootBackRef18(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    YoldasMoreCoordinator::class.java,
    "onBack",
    "onBack()V",
    0,
), () -> Any? {
    override fun invoke() = (receiver as YoldasMoreCoordinator).onBack()
}
