/*
 * A disposable effect result with an empty cleanup, for effects with nothing to undo.
 */
package com.smart.harvestingapp.ui.tph

import androidx.compose.runtime.DisposableEffectResult

class NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
