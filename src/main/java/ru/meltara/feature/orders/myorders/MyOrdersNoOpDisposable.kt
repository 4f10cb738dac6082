/*
 * Disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package ru.meltara.feature.orders.myorders

import androidx.compose.runtime.DisposableEffectResult

class MyOrdersNoOpDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
