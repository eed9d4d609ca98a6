/*
 * Cleanup handle for a Compose DisposableEffect: when the effect leaves composition, it removes
 * the given observer from the owner's lifecycle.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PanenOnDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
