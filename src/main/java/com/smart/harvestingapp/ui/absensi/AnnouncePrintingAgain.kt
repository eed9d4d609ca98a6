package com.smart.harvestingapp.ui.absensi

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.widget.Toast

private fun announcePrintingAgain(context: Context, printer: BluetoothDevice) {
    // Same message as announcePrinting, so users see no difference on a repeat print.
    Toast.makeText(context, "Mencetak ke ${printer.name}...", Toast.LENGTH_SHORT).show()
}
