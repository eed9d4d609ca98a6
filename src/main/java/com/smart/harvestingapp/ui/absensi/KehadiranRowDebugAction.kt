package com.smart.harvestingapp.ui.absensi

import androidx.compose.runtime.MutableState

/** Buka dialog debug untuk baris. */
private class KehadiranRowDebugAction(
    private val row: Map<String, Any?>,
    private val debugDialogRow: MutableState<Map<String, Any?>?>
) : () -> Unit {
    override fun invoke() {
        // Stores this row's reference, replacing any row set earlier.
        debugDialogRow.value = row
    }
}
