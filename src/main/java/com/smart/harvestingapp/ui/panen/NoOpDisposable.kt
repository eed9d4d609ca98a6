/*
 * Cleanup for a DisposableEffect that has nothing to release.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
