package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateTphJsonId(context: Context, oldId: Long, newId: Long): Result<Unit> = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "sync_cache")
    val file = File(dir, "tph.json")

    val type = object : TypeToken<List<TphDto>>() {}.type
    // A missing or unparsable file reads as empty and is then written back as an empty list.
    val current = runCatching {
        if (!file.exists()) emptyList()
        else {
            val text = file.readText()
            TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
        }
    }.getOrElse { emptyList<TphDto>() }

    // Rewrites every entry carrying oldId, not only the first. With no match, the list is written
    // back unchanged.
    val newList = current.map { dto ->
        if (dto.id == oldId) dto.copy(id = newId) else dto
    }

    runCatching {
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val json = TphLocalStore.gson.toJson(newList)
        file.writeText(json)
    }
}
