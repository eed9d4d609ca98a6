package com.smart.harvestingapp.ui.absensi

import android.content.Context

import androidx.compose.runtime.MutableState

private suspend fun printPreviewToBluetooth(
    context: Context,
    printPreviewText: MutableState<String>
) {
    // The text is read once here, so later edits to the preview do not change this print job.
    val text = printPreviewText.value
    printToBluetoothPrinter(context, text)
}
