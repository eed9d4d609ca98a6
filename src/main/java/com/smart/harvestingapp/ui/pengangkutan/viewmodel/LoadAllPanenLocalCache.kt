/*
 * Loads locally saved harvesting records from sync_cache/panen_local.json on the IO dispatcher.
 * Gson deserializes them into HarvestingDto objects, and the list is cached on the view model's
 * cachedPanenLocalList.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.HarvestingDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Load all local harvesting data from cache
 */
internal suspend fun FormPengangkutanViewModel.loadAllPanenLocalCache(context: Context): List<HarvestingDto> {
    return withContext(Dispatchers.IO) {
        try {
            val cacheDir = File(context.filesDir, "sync_cache")
            val cacheFile = File(cacheDir, "panen_local.json")
            
            // With no file, nothing has been saved locally, and the empty list is still stored as
            // the cache.
            val list: List<HarvestingDto> = if (!cacheFile.exists()) {
                emptyList()
            } else {
                InputStreamReader(FileInputStream(cacheFile), Charsets.UTF_8).use { reader ->
                    val gson = Gson()
                    // The anonymous TypeToken subclass keeps the List element type at runtime, and
                    // the null result from an empty file becomes an empty list.
                    val type = object : TypeToken<List<HarvestingDto>>() {}.type
                    gson.fromJson<List<HarvestingDto>>(
                        reader, 
                        type
                    ) ?: emptyList()
                }
            }
            this@loadAllPanenLocalCache.cachedPanenLocalList = list
            list
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }
}
