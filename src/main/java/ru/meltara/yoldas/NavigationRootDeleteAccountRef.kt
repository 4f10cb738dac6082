/*
 * Binds openDeleteAccount on a YoldasMoreCoordinator receiver as a no-argument function reference;
 * invoke casts the receiver and forwards the call.
 */
package ru.meltara.yoldas

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigationRootDeleteAccountRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    YoldasMoreCoordinator::class.java,
    "openDeleteAccount",
    "openDeleteAccount()V",
    0,
), () -> Any? {
    override fun invoke() = (receiver as YoldasMoreCoordinator).openDeleteAccount()
}
