/*
 * Reports a debug event when the Compose effect that returned this result is disposed, passing the
 * kebun and afdeling values captured when it was constructed.
 */
package com.smart.harvestingapp.ui.home

import androidx.compose.runtime.DisposableEffectResult

internal class CekDoketDebugDisposable(
    private val selectedKebun: String?,
    private val selectedAfdeling: String?,
) : DisposableEffectResult {

    override fun dispose() {
        reportCekDoketDebug(
            "A",
            "CekDoketScreen.kt:CekDoketScreenContent",
            "[DEBUG] screen disposed",
            mapOf(
                "selectedKebun" to selectedKebun,
                "selectedAfdeling" to selectedAfdeling,
            ),
        )
    }
}
