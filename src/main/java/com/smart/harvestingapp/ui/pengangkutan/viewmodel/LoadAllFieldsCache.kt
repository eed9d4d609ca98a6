/*
 * Reads the cached field list from sync_cache/fields.json in app-private storage on the IO
 * dispatcher. It parses the file with Gson into generic string-keyed maps. The result is stored on
 * the view model's cachedFieldsList and then returned.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Load all fields from local cache
 */
internal suspend fun FormPengangkutanViewModel.loadAllFieldsCache(context: Context): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        try {
            val cacheDir = File(context.filesDir, "sync_cache")
            val cacheFile = File(cacheDir, "fields.json")
            
            // A missing file yields an empty list, and that empty list still overwrites
            // cachedFieldsList.
            val list: List<Map<String, Any>> = if (!cacheFile.exists()) {
                emptyList()
            } else {
                InputStreamReader(FileInputStream(cacheFile), Charsets.UTF_8).use { reader ->
                    val gson = Gson()
                    // Gson parses untyped JSON numbers as Double, so numeric values in these maps
                    // arrive as Double.
                    val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                    gson.fromJson<List<Map<String, Any>>>(reader, type) ?: emptyList()
                }
            }
            this@loadAllFieldsCache.cachedFieldsList = list
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
}
