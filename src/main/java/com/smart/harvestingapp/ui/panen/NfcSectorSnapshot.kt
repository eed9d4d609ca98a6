/*
 * Pairs a sector index with that sector's list of block snapshots.
 */
package com.smart.harvestingapp.ui.panen

data class NfcSectorSnapshot(
    val sectorIndex: Int,
    val blocks: List<NfcBlockSnapshot>,
)
