/*
 * Reports a TPH download exception to the user as a short toast.
 */
package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.widget.Toast

fun showTphDownloadError(context: Context, e: Throwable) {
  Toast.makeText(context, "Error mengunduh TPH: ${e.message}", Toast.LENGTH_SHORT).show()
}
