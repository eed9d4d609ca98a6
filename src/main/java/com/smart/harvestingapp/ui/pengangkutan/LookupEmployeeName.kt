/*
 * Resolves an employee code to a name on the IO dispatcher. It parses employee.json under
 * sync_cache and caches both the parsed list and a code-to-name map in PengangkutanLocalStore.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun lookupEmployeeName(context: Context, code: String?): String? = withContext(Dispatchers.IO) {
    // The code is trimmed, lowercased and stripped of a trailing ".0", so " 123.0" becomes "123",
    // the same form the map keys are built in below.
    val target = code?.trim()?.lowercase().orEmpty().removeSuffix(".0")
    if (target.isBlank()) return@withContext null

    // Once the map is cached, lookup skips loading and parsing.
    PengangkutanLocalStore.cachedEmployeesMap?.let { return@withContext it[target] }

    val employees =
        PengangkutanLocalStore.cachedEmployees
            ?: runCatching {
                    val file = File(File(context.filesDir, "sync_cache"), "employee.json")
                    // A missing file, or any read or parse failure, becomes an empty list, which
                    // is still cached.
                    if (!file.exists()) return@runCatching emptyList<Map<String, Any?>>()
                    val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
                    file.bufferedReader().use {
                        PengangkutanLocalStore.gson.fromJson<List<Map<String, Any?>>>(it, type)
                    } ?: emptyList()
                }.getOrDefault(emptyList())
                .also { PengangkutanLocalStore.cachedEmployees = it }

    val map = HashMap<String, String>(employees.size)
    for (emp in employees) {
        var key: String? = null
        var name: String? = null
        for ((rawKey, value) in emp) {
            if (value == null) continue
            // Compare field names ignoring case and punctuation, e.g. "FC_CODE" -> "fccode"
            val normalizedKey = rawKey.lowercase().replace("[^a-z0-9]".toRegex(), "")
            // If a row has several code fields, the last non-blank one in field order wins; names
            // work the same way.
            if (normalizedKey == "fccode" || normalizedKey == "kodekaryawan" || normalizedKey == "nik") {
                val codeStr = value.toString().trim().lowercase().removeSuffix(".0")
                if (codeStr.isNotBlank() && codeStr != "null") key = codeStr
            }
            if (normalizedKey == "fcname" || normalizedKey == "name" || normalizedKey == "namakaryawan") {
                val nameStr = value.toString().trim()
                if (nameStr.isNotBlank() && !nameStr.equals("null", ignoreCase = true)) name = nameStr
            }
        }
        // Rows lacking a code or a name are dropped, and for a duplicate code the later row's name
        // wins.
        if (!key.isNullOrBlank() && !name.isNullOrBlank()) map[key] = name
    }
    PengangkutanLocalStore.cachedEmployeesMap = map
    map[target]
}
