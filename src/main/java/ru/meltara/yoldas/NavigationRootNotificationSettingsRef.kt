/*
 * Exposes openNotificationSettings of a YoldasMoreCoordinator receiver as a no-argument callable
 * reference; invoke casts the receiver, so another receiver type throws ClassCastException.
 */
package ru.meltara.yoldas

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NavigationRootNotificationSettingsRef(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    YoldasMoreCoordinator::class.java,
    "openNotificationSettings",
    "openNotificationSettings()V",
    0,
), () -> Any? {
    override fun invoke() = (receiver as YoldasMoreCoordinator).openNotificationSettings()
}
