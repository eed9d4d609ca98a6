package com.smart.harvestingapp.ui.tph

import android.content.Context
import java.io.File
import kotlin.io.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveLocalTphs(context: Context, list: List<LocalTphItem>): Result<Unit> = withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "sync_cache")
    if (!dir.exists()) {
        dir.mkdirs()
    }
    
    // Local items live in their own file, and each call replaces its whole content with the given
    // list.
    val file = File(dir, "tph_local.json")
    runCatching {
        val json = TphLocalStore.gson.toJson(list)
        file.writeText(json)
    }
}
