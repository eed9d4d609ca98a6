package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto
import java.io.File

private fun readCachedTph(context: Context): List<TphDto> {
    val file = File(File(context.filesDir, "sync_cache"), "tph.json")
    // A missing cache file gives an empty list instead of an error.
    if (!file.exists()) return emptyList()
    val json = file.readText()
    val type = object : TypeToken<List<TphDto>>() {}.type
    // Gson returns null for empty or JSON-null content, which becomes an empty list.
    return Gson().fromJson<List<TphDto>>(json, type) ?: emptyList()
}
