package com.smart.harvestingapp.ui.absensi

import android.annotation.SuppressLint
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Serial Port Profile, the service thermal printers listen on.
private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

/** Prints [text] as plain ESC/POS lines: printer reset, the text, then a paper feed. */
suspend fun printToBluetoothPrinter(context: Context, text: String) {
    printToBluetoothPrinter(context) { _ ->
        byteArrayOf(0x1B, 0x40) + text.toByteArray(Charsets.UTF_8) + byteArrayOf(0x1B, 0x64, 3)
    }
}

/**
 * Sends the ESC/POS bytes from [buildPayload] to the paired printer over SPP. The payload is built
 * with the printer's name once a printer was found.
 */
@SuppressLint("MissingPermission")
suspend fun printToBluetoothPrinter(context: Context, buildPayload: (printerName: String) -> ByteArray) {
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    val printer = try {
        val bonded = adapter?.takeIf { it.isEnabled }?.bondedDevices.orEmpty()
        // A device in the imaging class (printers) wins; otherwise the first paired device.
        bonded.firstOrNull { it.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.IMAGING }
            ?: bonded.firstOrNull()
            ?: throw IllegalStateException("Printer Bluetooth belum dipasangkan")
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showFailureAndOpenSettings(context, e) }
        return
    }
    withContext(Dispatchers.Main) { announcePrinting(context, printer) }
    try {
        withContext(Dispatchers.IO) {
            val payload = buildPayload(printer.name.orEmpty())
            adapter?.cancelDiscovery()
            printer.createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
                socket.connect()
                socket.outputStream.write(payload)
                socket.outputStream.flush()
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showPrintFailure(context, e) }
    }
}

private fun announcePrinting(context: Context, printer: BluetoothDevice) {
    // A device without a name shows as "null" in this message.
    Toast.makeText(context, "Mencetak ke ${printer.name}...", Toast.LENGTH_SHORT).show()
}

private fun showPrintFailure(context: Context, e: Exception) {
    // Long duration so the error can be read; a null message shows as "null".
    Toast.makeText(context, "Gagal mencetak: ${e.message}", Toast.LENGTH_LONG).show()
}

private fun showFailureAndOpenSettings(context: Context, e: Exception) {
    Toast.makeText(context,"Gagal mencetak: ${e.message}",Toast.LENGTH_LONG).show()

    // If no screen handles the settings intent, the error is swallowed and only the toast remains.
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_BLUETOOTH_SETTINGS).apply {
                // Required when the context is not an Activity, or the launch would throw.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
    }
}
