/*
 * Finds one TPH record by the point's id in the stored TPH JSON. It returns null when no file
 * exists, no id matches, or reading or parsing throws.
 */
package com.smart.harvestingapp.ui.home

import com.google.gson.Gson
import com.smart.harvestingapp.data.network.TphDto
import kotlinx.coroutines.coroutineScope
import java.io.File
import java.lang.reflect.Type

suspend fun readCachedTphDto(
    tphUpdateFile: File,
    tphFile: File,
    tphType: Type,
    tphPoint: TphPoint
): TphDto? = coroutineScope {
    runCatching {
        // The update file takes precedence over the base TPH file
        val f = when {
            tphUpdateFile.exists() -> tphUpdateFile
            tphFile.exists() -> tphFile
            else -> return@coroutineScope null
        }
        // A null result from Gson, such as for an empty file, becomes an empty list and so yields
        // null.
        val list: List<TphDto> = Gson().fromJson(f.readText(), tphType) ?: emptyList()
        list.firstOrNull { it.id == tphPoint.id }
    }.getOrNull()
}
