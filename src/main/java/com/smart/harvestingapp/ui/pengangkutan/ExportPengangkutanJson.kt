/*
 * Writes a list of PengangkutanDto as pretty-printed JSON to a cache file named from the two state
 * codes and a start date, then offers it through the system share chooser; any failure is logged
 * and shown as a toast.
 */
package com.smart.harvestingapp.ui.pengangkutan

import com.smart.harvestingapp.data.network.PengangkutanDto

fun exportPengangkutanJson(
    fcbaState: String,
    afdelingState: String,
    startDate: Long,
    list: List<PengangkutanDto>,
    context: android.content.Context
) {
    val rawFcba = fcbaState.trim().uppercase(java.util.Locale.ROOT)
    // Trimmed, uppercased and stripped of non-alphanumerics, then prefixed with AFD unless already
    // present: " afd-01" becomes AFD01 and "3" becomes AFD3.
    val rawAfd = afdelingState.trim().uppercase(java.util.Locale.ROOT).replace(Regex("[^A-Z0-9]"), "")
    val cleanAfd = if (rawAfd.startsWith("AFD")) rawAfd else "AFD$rawAfd"
    val sdfDate = java.text.SimpleDateFormat("ddMMyyyy", java.util.Locale.US)
    // Uses the device's default time zone, so the ddMMyyyy part follows local midnight.
    val dateStr = sdfDate.format(java.util.Date(startDate))
    val fileName = "MUAT-$rawFcba$cleanAfd-$dateStr.json"

    val gson = com.google.gson.GsonBuilder().setPrettyPrinting().create()
    val jsonContent = gson.toJson(list)

    try {
        val cacheFile = java.io.File(context.cacheDir, fileName)
        cacheFile.writeText(jsonContent)

        val uri = androidx.core.content.FileProvider.getUriForFile(
            context,
            "${context.packageName}.FileProvider",
            cacheFile
        )

        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(android.content.Intent.EXTRA_STREAM, uri)
            // The receiving app gets read access only to this URI.
            addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(android.content.Intent.createChooser(shareIntent, "Ekspor Data Pengangkutan"))
    } catch (e: Exception) {
        e.printStackTrace()
        android.widget.Toast.makeText(context, "Gagal mengekspor data: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
    }
}
