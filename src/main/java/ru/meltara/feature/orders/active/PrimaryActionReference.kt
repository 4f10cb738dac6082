/*
 * Zero-argument function object bound to one ActiveOrderViewModel. Each invoke calls that model's
 * onPrimaryAction.
 */
package ru.meltara.feature.orders.active

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and signature ()V describe a method with no parameters and no result.
 */
internal class PrimaryActionReference(receiver: ActiveOrderViewModel) :
  FunctionReferenceImpl(
    0,
    receiver,
    ActiveOrderViewModel::class.java,
    "onPrimaryAction",
    "onPrimaryAction()V",
    0,
  ),
  Function0<Any?> {
  /**
   * The cast relies on the receiver given to the constructor.
   */
  override fun invoke() = (receiver as ActiveOrderViewModel).onPrimaryAction()
}
