package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun printPreviewToBluetooth(
    context: Context,
    printPreviewText: MutableState<String>
) {
    // Sends the preview text as it stands when this call runs.
    printToBluetoothPrinter(context, printPreviewText.value)
}
