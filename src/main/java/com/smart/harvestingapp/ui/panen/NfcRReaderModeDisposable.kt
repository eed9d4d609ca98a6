/*
 * Compose effect result that disables NFC reader mode on the given activity when the effect is
 * disposed.
 */
package com.smart.harvestingapp.ui.panen

import android.app.Activity
import android.nfc.NfcAdapter
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NfcRReaderModeDisposable(
    private val scope: DisposableEffectScope,
    private val adapter: NfcAdapter,
    private val hostActivity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows any exception from disableReaderMode, so dispose never throws.
        runCatching { adapter.disableReaderMode(hostActivity) }
    }
}
