/*
 * Reads attendance records from sync_cache/attendance_local.json on the IO dispatcher and parses
 * them into a list of string-keyed maps, without storing the result on any view model.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.content.Context

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File

/**
 * Load local attendance data from local cache
 */
private suspend fun loadLocalAttendanceCache(context: Context): List<Map<String, Any>> {
    return withContext(Dispatchers.IO) {
        // runCatching turns any read or parse error into an empty list, and nothing is logged.
        runCatching {
            val cacheDir = File(context.filesDir, "sync_cache")
            val cacheFile = File(cacheDir, "attendance_local.json")
            
            if (!cacheFile.exists()) {
                emptyList()
            } else {
                // The whole file is read into memory as UTF-8 text before parsing.
                val jsonData = cacheFile.readText()
                val gson = Gson()
                val type = object : TypeToken<List<Map<String, Any>>>() {}.type
                gson.fromJson<List<Map<String, Any>>>(jsonData, type) ?: emptyList()
            }
        }.getOrElse { emptyList() }
    }
}
