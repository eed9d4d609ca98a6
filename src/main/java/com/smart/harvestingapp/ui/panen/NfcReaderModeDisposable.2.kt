package com.smart.harvestingapp.ui.panen

import android.app.Activity
import android.nfc.NfcAdapter
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class NfcReaderModeDisposable(
        private val scope: DisposableEffectScope,
        private val adapter: NfcAdapter,
        private val activity: Activity
) : DisposableEffectResult {
        override fun dispose() {
            // Any exception from disableReaderMode is discarded, so disposing this effect never
            // throws.
            runCatching { adapter.disableReaderMode(activity) }
        }
    }
