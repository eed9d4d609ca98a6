/*
 * Overwrites sync_cache/tph.json under the app's files directory with the given list as JSON,
 * which readCurrentTphs reads back.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.TphDto
import java.io.File

internal fun writeTphCache(context: Context, merged: List<TphDto>) {
    val cacheDir = File(context.filesDir, "sync_cache")
    // The folder is created on the first write, since writeText cannot create missing parent
    // directories.
    if (!cacheDir.exists()) {
        cacheDir.mkdirs()
    }
    val file = File(cacheDir, "tph.json")
    file.writeText(Gson().toJson(merged))
}
