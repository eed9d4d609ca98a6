package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Removes cached remote TPH entries matching the server id or the same identity
suspend fun removeCachedRemoteTph(
    context: Context,
    serverId: Long,
    fcba: String,
    afdeling: String,
    fieldcode: String,
    notph: String
): Result<Unit> = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "sync_cache")
    val file = File(dir, "tph.json")

    val type = object : TypeToken<List<TphDto>>() {}.type
    // A missing, unreadable or malformed file counts as empty, so the write below then replaces it
    // with an empty list.
    val current = runCatching {
        if (!file.exists()) emptyList()
        else {
            val text = file.readText()
            TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
        }
    }.getOrElse { emptyList<TphDto>() }

    // Drops every entry matching either rule, not just the first.
    val newList = current.filterNot { dto ->
        dto.id == serverId || TphLocalStore.matchesIdentity(dto, fcba, afdeling, fieldcode, notph)
    }

    // Only the outcome of this write becomes the returned Result.
    runCatching {
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val json = TphLocalStore.gson.toJson(newList)
        file.writeText(json)
    }
}
