package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Upserts one remote TPH item into the cache (id exact match or same identity)
suspend fun upsertCachedRemoteTph(context: Context, item: TphDto): Result<Unit> = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "sync_cache")
    val file = File(dir, "tph.json")

    val type = object : TypeToken<List<TphDto>>() {}.type
    // Read failures count as an empty cache, so the file then holds just this item.
    val current = runCatching {
        if (!file.exists()) emptyList()
        else {
            val text = file.readText()
            TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
        }
    }.getOrElse { emptyList<TphDto>() }

    val list = current.toMutableList()
    // Only the first entry matching by id or identity is replaced, keeping its position, and later
    // duplicates stay. Without a match, the item is appended at the end.
    val idx = list.indexOfFirst { dto ->
        dto.id == item.id ||
        TphLocalStore.matchesIdentity(dto, item.fcba, item.afdeling, item.fieldcode, item.notph)
    }
    if (idx >= 0) {
        list[idx] = item
    } else {
        list.add(item)
    }

    runCatching {
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val json = TphLocalStore.gson.toJson(list)
        file.writeText(json)
    }
}
