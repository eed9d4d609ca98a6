/*
 * Supplies the cleanup for a DisposableEffect that turned on NFC reader mode: disposing turns
 * reader mode off for the given activity.
 */
package com.smart.harvestingapp.ui.panen

import android.app.Activity
import android.nfc.NfcAdapter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class NfcReaderModeDisposable(
    private val disposableEffectScope: DisposableEffectScope,
    private val adapter: NfcAdapter,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        with(disposableEffectScope) {
            // Any exception from disableReaderMode is discarded, so dispose itself never throws.
            runCatching { adapter.disableReaderMode(activity) }
        }
    }
}
