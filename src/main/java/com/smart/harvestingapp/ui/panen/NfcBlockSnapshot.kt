/*
 * Holds one NFC block's index alongside its hex and ASCII renderings.
 */
package com.smart.harvestingapp.ui.panen

data class NfcBlockSnapshot(
    val blockIndex: Int,
    val hex: String,
    val ascii: String
)
