/*
 * One-argument function object bound to an ActiveOrderViewModel. Invoking it with a
 * ButtonUnavailable calls that model's onUnavailable with the same value.
 */
package ru.meltara.feature.orders.active

import com.aspan.ui.components.feedback.ButtonUnavailable
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 with a signature taking a ButtonUnavailable and returning void describes the target
 * method to reflection.
 */
internal class UnavailableReference2(receiver: ActiveOrderViewModel) :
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
   * The cast holds because the constructor accepts only an ActiveOrderViewModel.
   */
  override fun invoke(unavailable: ButtonUnavailable) =
    (receiver as ActiveOrderViewModel).onUnavailable(unavailable)
}
