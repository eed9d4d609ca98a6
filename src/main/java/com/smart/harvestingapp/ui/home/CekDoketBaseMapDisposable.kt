/*
 * Empty dispose result: disposing the effect releases nothing and does nothing.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class CekDoketBaseMapDisposable : DisposableEffectResult {
    override fun dispose() {}
}
