/*
 * Holds counts of inserted, replaced and skipped records from one import.
 */
package com.smart.harvestingapp.ui.panen

data class PanenImportResult(
    val inserted: Int,
    val replaced: Int,
    val skipped: Int,
)
