/*
 * One-argument function object bound to an ActiveOrderViewModel. It hands each ButtonUnavailable
 * it receives to that model's onUnavailable.
 */
package ru.meltara.feature.orders.active

import com.aspan.ui.components.feedback.ButtonUnavailable
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature names the parameter's full class path,
 * com/aspan/ui/components/feedback/ButtonUnavailable, and a void return, matching arity 1.
 */
internal class UnavailableReference(receiver: ActiveOrderViewModel) :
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
   * The receiver was typed as ActiveOrderViewModel at construction, so the cast cannot fail.
   */
  override fun invoke(unavailable: ButtonUnavailable) =
    (receiver as ActiveOrderViewModel).onUnavailable(unavailable)
}
