/*
 * Bound zero-argument function object that calls onRequestNoShow on the ActiveOrderViewModel it
 * holds.
 */
package ru.meltara.feature.orders.active

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and signature ()V identify that target method to Kotlin reflection.
 */
internal class RequestNoShowReference(receiver: ActiveOrderViewModel) :
  FunctionReferenceImpl(
    0,
    receiver,
    ActiveOrderViewModel::class.java,
    "onRequestNoShow",
    "onRequestNoShow()V",
    0,
  ),
  Function0<Any?> {
  override fun invoke() = (receiver as ActiveOrderViewModel).onRequestNoShow()
}
