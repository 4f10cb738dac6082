/*
 * Zero-argument function object that calls refresh on the ActiveOrderViewModel it is bound to.
 */
package ru.meltara.feature.orders.active

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and signature ()V match refresh, which takes no parameters and returns nothing.
 */
internal class RefreshReference(receiver: ActiveOrderViewModel) :
  FunctionReferenceImpl(
    0,
    receiver,
    ActiveOrderViewModel::class.java,
    "refresh",
    "refresh()V",
    0,
  ),
  Function0<Any?> {
  override fun invoke() = (receiver as ActiveOrderViewModel).refresh()
}
