/*
 * A Compose disposable effect result with no cleanup on dispose.
 */
package com.smart.harvestingapp.ui.absensi

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {}
}
