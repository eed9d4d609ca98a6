/*
 * Compose effect result whose dispose does nothing, for effects without cleanup.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.runtime.DisposableEffectResult

class NfcRScreenEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
