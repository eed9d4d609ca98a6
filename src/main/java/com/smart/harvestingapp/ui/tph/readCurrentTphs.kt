/*
 * Reads the cached TPH list from sync_cache/tph.json in the app's files directory. It returns an
 * empty list when the file is absent or its JSON parses to null.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto
import java.io.File

internal fun readCurrentTphs(context: Context): List<TphDto> {
    val file = File(File(context.filesDir, "sync_cache"), "tph.json")
    if (!file.exists()) return emptyList()
    val type = object : TypeToken<List<TphDto>>() {}.type
    return Gson().fromJson<List<TphDto>>(file.readText(), type) ?: emptyList()
}
