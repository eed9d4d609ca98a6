/*
 * Disposable effect result whose dispose does nothing when the effect leaves.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffectResult : DisposableEffectResult {
        override fun dispose() = Unit
    }
