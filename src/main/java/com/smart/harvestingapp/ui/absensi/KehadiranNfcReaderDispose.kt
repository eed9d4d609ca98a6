package com.smart.harvestingapp.ui.absensi

import android.app.Activity
import android.nfc.NfcAdapter

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class KehadiranNfcReaderDispose(
    private val scope: DisposableEffectScope,
    private val adapter: NfcAdapter,
    private val activity: Activity
) : DisposableEffectResult {
    override fun dispose() {
        // Any exception from disableReaderMode is swallowed, so disposal never throws.
        scope.runCatching { adapter.disableReaderMode(activity) }
    }
}
