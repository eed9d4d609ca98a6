package com.smart.harvestingapp.ui.absensi

/**
 * Any exception from onCekAbsensi reaches the caller unhandled; nothing is caught.
 */
private suspend fun runCekAbsensiAction(onCekAbsensi: suspend () -> Unit) {
    onCekAbsensi()
}
