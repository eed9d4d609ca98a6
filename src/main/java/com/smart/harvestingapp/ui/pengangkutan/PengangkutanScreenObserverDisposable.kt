/*
 * Removes a lifecycle observer when a Compose DisposableEffect leaves composition, undoing an
 * addObserver made earlier on the same owner.
 */
package com.smart.harvestingapp.ui.pengangkutan

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PengangkutanScreenObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
