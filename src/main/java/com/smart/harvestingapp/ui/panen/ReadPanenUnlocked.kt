package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.HarvestingDto
import kotlinx.coroutines.Dispatchers
import java.io.File

internal suspend fun readPanenUnlocked(context: Context): List<HarvestingDto> {
    return kotlinx.coroutines.withContext(Dispatchers.IO) {
        PanenLocalStore.cachedPanen?.let { return@withContext it }

        // A missing, unreadable or malformed file gives an empty list, which is cached too, so
        // later calls skip the file.
        val data = runCatching {
            val file = File(File(context.filesDir, "sync_cache"), "panen_local.json")
            if (!file.exists()) return@runCatching emptyList()
            
            val type = object : TypeToken<List<HarvestingDto>>() {}.type
            file.bufferedReader(Charsets.UTF_8).use {
                PanenLocalStore.gson.fromJson<List<HarvestingDto>>(it, type) ?: emptyList()
            }
        }.getOrDefault(emptyList())
        
        PanenLocalStore.cachedPanen = data
        data
    }
}
