package com.smart.harvestingapp.ui.tph

import android.content.Context

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto

fun upsertToTphJson(context: Context, localItem: LocalTphItem): Result<Unit> {
    val dir = context.filesDir.resolve("sync_cache")
    val file = dir.resolve("tph.json")

    // A missing or unreadable cache file is treated as an empty list
    val current = runCatching {
        if (!file.exists()) emptyList()
        else TphLocalStore.gson.fromJson<List<TphDto>>(
            file.readText(),
            object : TypeToken<List<TphDto>>() {}.type
        ) ?: emptyList()
    }.getOrElse { emptyList() }

    val list = current.toMutableList()
    val dto = TphLocalStore.toLocalDto(localItem)

    // A row matches by id, or by fcba, afdeling, fieldcode and notph all equal ignoring case; only
    // the first match is used.
    val idx = list.indexOfFirst { d ->
        d.id == dto.id ||
                (d.fcba.equals(localItem.fcba, ignoreCase = true) &&
                        d.afdeling.equals(localItem.afdeling, ignoreCase = true) &&
                        d.fieldcode.equals(localItem.fieldcode, ignoreCase = true) &&
                        d.notph.equals(localItem.notph, ignoreCase = true))
    }

    // A match is replaced in place, keeping list order; an unmatched item is appended.
    if (idx >= 0) list[idx] = dto else list.add(dto)

    // Write errors are returned in the Result, not thrown.
    return runCatching {
        if (!dir.exists()) dir.mkdirs()
        file.writeText(TphLocalStore.gson.toJson(list))
    }
}
