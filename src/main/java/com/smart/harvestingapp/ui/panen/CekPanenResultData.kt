package com.smart.harvestingapp.ui.panen

/**
 * Private to this file; the counts are stored separately, not derived from problemRows.
 */
private data class CekPanenResultData(
    val missingSyncedCount: Int,
    val pendingLocalCount: Int,
    val serverOnlyKeysSize: Int,
    val problemRows: List<CekPanenRow>
)
