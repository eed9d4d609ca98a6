package com.smart.harvestingapp.ui.absensi

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.widget.Toast

private fun announcePrinting(context: Context, printer: BluetoothDevice) {
    // A device without a name shows as "null" in this message.
    Toast.makeText(context, "Mencetak ke ${printer.name}...", Toast.LENGTH_SHORT).show()
}
