/*
 * Bound one-argument function object. Invoking it with an Int calls onPickupEtaSelected on the
 * ActiveOrderViewModel it was built with.
 */
package ru.meltara.feature.orders.active

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the JVM signature (I)V give reflection an int parameter and a void return.
 */
internal class PickupEtaSelectedReference(receiver: ActiveOrderViewModel) :
  FunctionReferenceImpl(
    1,
    receiver,
    ActiveOrderViewModel::class.java,
    "onPickupEtaSelected",
    "onPickupEtaSelected(I)V",
    0,
  ),
  Function1<Int, Any?> {
  /**
   * The cast always holds because the constructor accepts only an ActiveOrderViewModel.
   */
  override fun invoke(eta: Int) = (receiver as ActiveOrderViewModel).onPickupEtaSelected(eta)
}
