package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.TphDto
import java.io.File

internal suspend fun loadCachedTphAction(context: Context): List<TphDto> {
    // Once the list is held in memory, tph.json is not read again.
    PanenLocalStore.cachedTph?.let { return it }

    return runCatching {
        val tphFile = File(File(context.filesDir, "sync_cache"), "tph.json")
        if (!tphFile.exists()) {
            emptyList()
        } else {
            val type = TphDtoListType().type
            PanenLocalStore.gson.fromJson<List<TphDto>>(tphFile.readText(), type) ?: emptyList()
        }
    }.getOrElse { emptyList() }.also {
        PanenLocalStore.cachedTph = it
    }
}
