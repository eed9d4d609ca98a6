package com.smart.harvestingapp.ui.tph

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeFromTphJson(context: Context, localItem: LocalTphItem): Result<Unit> = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "sync_cache")
    val file = File(dir, "tph.json")

    val type = object : TypeToken<List<TphDto>>() {}.type
    // Read failures yield an empty list, as in the other cache helpers.
    val current = runCatching {
        if (!file.exists()) emptyList()
        else {
            val text = file.readText()
            TphLocalStore.gson.fromJson<List<TphDto>>(text, type) ?: emptyList()
        }
    }.getOrElse { emptyList<TphDto>() }

    // Items without a server id are cached under their negated local id
    val localCacheId = localItem.serverId ?: -localItem.localId
    // An identity match removes an entry only when it is marked local, by "Lokal" in its notes or
    // a negative id, so a server entry with the same fields stays. E.g. localId 7 without serverId
    // matches id -7.
    val newList = current.filterNot { dto ->
        dto.id == localCacheId || (
            dto.fcba.equals(localItem.fcba, ignoreCase = true) &&
            dto.afdeling.equals(localItem.afdeling, ignoreCase = true) &&
            dto.fieldcode.equals(localItem.fieldcode, ignoreCase = true) &&
            dto.notph.equals(localItem.notph, ignoreCase = true) &&
            (dto.notes?.contains("Lokal", ignoreCase = true) == true || dto.id < 0)
        )
    }

    runCatching {
        if (!dir.exists()) {
            dir.mkdirs()
        }

        val json = TphLocalStore.gson.toJson(newList)
        file.writeText(json)
    }
}
