package com.smart.harvestingapp.ui.pengangkutan

import android.app.Activity
import android.nfc.NfcAdapter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Helper dispose class untuk NFC reader mode
 */
private class NfcReaderDispose(
    private val scope: DisposableEffectScope,
    private val adapter: NfcAdapter,
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            // runCatching drops any exception from disableReaderMode, so a failure here never
            // escapes dispose().
            kotlin.runCatching { adapter.disableReaderMode(activity) }
        }
    }
}
