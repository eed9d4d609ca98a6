/*
 * Removes a lifecycle event observer from its owner's lifecycle when a Compose disposable effect
 * leaves composition or restarts.
 */
package com.smart.harvestingapp.ui.tph

import androidx.compose.runtime.DisposableEffectResult

class LifecycleObserverDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: androidx.lifecycle.LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
