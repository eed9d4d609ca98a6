/*
 * Appends a TPH id to the JSON array of longs in sync_cache/tph_pending_sync.json, rewriting the
 * whole file only when the id is new.
 */
package com.smart.harvestingapp.ui.home

import android.content.Context
import com.google.gson.Gson
import java.io.File

/**
 * Tambahkan tph.id ke sync_cache/tph_pending_sync.json bila belum ada.
 */
fun addTphToPendingSync(context: Context, tphPoint: TphPoint) {
    val cacheDir = File(context.filesDir, "sync_cache")
    val pendingFile = File(cacheDir, "tph_pending_sync.json")
    // Unreadable or malformed content counts as an empty list, so a new id overwrites it.
    val pendingIds = try {
        if (pendingFile.exists()) {
            val listType = PendingIdsTypeToken().type
            Gson().fromJson<List<Long>>(pendingFile.readText(), listType)?.toMutableList() ?: mutableListOf()
        } else mutableListOf()
    } catch (e: Throwable) { mutableListOf() }
    if (tphPoint.id !in pendingIds) {
        pendingIds.add(tphPoint.id)
        pendingFile.writeText(Gson().toJson(pendingIds))
    }
}
