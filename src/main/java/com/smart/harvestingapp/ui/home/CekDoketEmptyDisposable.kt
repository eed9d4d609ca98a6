/*
 * A disposable effect result whose dispose does nothing, for effects without cleanup.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class CekDoketEmptyDisposable : DisposableEffectResult {
    override fun dispose() {}
}
