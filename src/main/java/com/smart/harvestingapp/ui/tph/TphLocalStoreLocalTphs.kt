package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * A missing file, malformed JSON or a JSON null all give an empty list.
 */
suspend fun loadLocalTphs(context: Context): List<LocalTphItem> = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "sync_cache")
    val file = File(dir, "tph_local.json")
    if (!file.exists()) return@withContext emptyList()
    try {
        val type = object : TypeToken<List<LocalTphItem>>() {}.type
        TphLocalStore.gson.fromJson<List<LocalTphItem>>(file.readText(), type) ?: emptyList()
    } catch (_: Throwable) {
        emptyList()
    }
}
