/*
 * Compose dispose result that cancels the given coroutine scope when its effect leaves
 * composition.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class ManagedMainScopeDisposer(
    private val scope: CoroutineScope
) : DisposableEffectResult {
    override fun dispose() {
        scope.cancel()
    }
}
