package com.smart.harvestingapp.ui.panen

/** Identity of an NFC card (FCBA / card id / tag UID). */
data class PanenNfcIdentity(
    val fcba: String?,
    val cardId: String?,
    val uidHex: String,
)
