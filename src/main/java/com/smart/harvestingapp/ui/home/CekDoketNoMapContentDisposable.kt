/*
 * A dispose that does nothing, for effects without map content cleanup.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class CekDoketNoMapContentDisposable : DisposableEffectResult {
    override fun dispose() {}
}
