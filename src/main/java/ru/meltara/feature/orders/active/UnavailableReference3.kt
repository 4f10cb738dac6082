/*
 * Bound one-argument function object that passes each ButtonUnavailable to onUnavailable on the
 * ActiveOrderViewModel it was created with.
 */
package ru.meltara.feature.orders.active

import com.aspan.ui.components.feedback.ButtonUnavailable
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name, owner class and signature (taking a ButtonUnavailable, returning void) identify the
 * target method for reflection.
 */
internal class UnavailableReference3(receiver: ActiveOrderViewModel) :
  FunctionReferenceImpl(
    1,
    receiver,
    ActiveOrderViewModel::class.java,
    "onUnavailable",
    "onUnavailable(Lcom/aspan/ui/components/feedback/ButtonUnavailable;)V",
    0,
  ),
  Function1<ButtonUnavailable, Any?> {
  /**
   * The result is whatever onUnavailable returns, exposed as Any? through Function1.
   */
  override fun invoke(unavailable: ButtonUnavailable) =
    (receiver as ActiveOrderViewModel).onUnavailable(unavailable)
}
