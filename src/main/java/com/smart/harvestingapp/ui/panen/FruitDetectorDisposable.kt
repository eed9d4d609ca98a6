/*
 * Closes the held FruitDetector when the Compose disposable effect that owns this result is
 * disposed.
 */
package com.smart.harvestingapp.ui.panen

import androidx.compose.runtime.DisposableEffectResult

class FruitDetectorDisposable(
        private val fruitDetector: FruitDetector
) : DisposableEffectResult {
        override fun dispose() {
            fruitDetector.close()
        }
    }
