package com.smart.harvestingapp.ui.absensi

import android.nfc.NdefMessage

/**
 * Keeps the built message together with the payload string used and a truncation flag.
 */
private data class PreparedNfcMessage(
    val message: NdefMessage,
    val payloadUsed: String,
    val truncated: Boolean
)
