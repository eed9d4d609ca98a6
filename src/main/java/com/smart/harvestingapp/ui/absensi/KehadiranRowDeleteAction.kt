package com.smart.harvestingapp.ui.absensi

/** Hapus baris lokal yang belum tersinkron. */
private class KehadiranRowDeleteAction(
    private val row: Map<String, Any?>,
    private val isSynced: Boolean,
    private val onDeleteRow: (Map<String, Any?>) -> Unit
) : () -> Unit {
    override fun invoke() {
        // Synced rows are ignored without feedback; only unsynced rows reach onDeleteRow.
        if (!isSynced) onDeleteRow(row)
    }
}
