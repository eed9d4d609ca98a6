package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.widget.Toast

private fun showPrintFailure(context: Context, e: Exception) {
    // Long duration so the error can be read; a null message shows as "null".
    Toast.makeText(context, "Gagal mencetak: ${e.message}", Toast.LENGTH_LONG).show()
}
