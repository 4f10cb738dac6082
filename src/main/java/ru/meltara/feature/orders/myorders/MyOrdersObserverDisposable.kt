/*
 * Effect cleanup that first detaches the lifecycle observer from its owner's lifecycle, then tells
 * the view model through onSurfaceVisible(false) that the surface is no longer visible.
 */
package ru.meltara.feature.orders.myorders

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class MyOrdersObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val viewModel: MyOrdersViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        viewModel.onSurfaceVisible(false)
    }
}
