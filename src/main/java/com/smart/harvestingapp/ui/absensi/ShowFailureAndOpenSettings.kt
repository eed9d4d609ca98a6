package com.smart.harvestingapp.ui.absensi

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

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
