/*
 * A dispose that does nothing, for effects without route cleanup.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class CekDoketNoRouteDisposable : DisposableEffectResult {
    override fun dispose() {}
}
