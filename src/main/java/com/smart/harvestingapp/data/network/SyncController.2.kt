package com.smart.harvestingapp.data.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class SyncController {

    private fun employeeKey(row: Map<String, Any?>): String {
        val keys = listOf("FCCODE", "fccode", "NIK", "nik", "kode_karyawan", "KODEKARYAWAN")
        keys.forEach { key ->
            val value = row[key]?.toString()?.trim().orEmpty()
            // The literal text "null" counts as missing, and the id is lowercased so callers can
            // compare without case.
            if (value.isNotBlank() && !value.equals("null", ignoreCase = true)) return value.lowercase()
        }
        // Fall back to keys that match once case and punctuation are ignored
        val normalizedKeys = keys.map { normalizeKey(it) }.toSet()
        // When several columns match, the row's own iteration order decides which one wins.
        row.forEach { (key, value) ->
            if (value == null) return@forEach
            val normalizedKey = normalizeKey(key)
            if (normalizedKey in normalizedKeys) {
                val text = value.toString().trim()
                if (text.isNotBlank() && !text.equals("null", ignoreCase = true)) return text.lowercase()
            }
        }
        // An empty result means the row has no usable employee id.
        return ""
    }

    private fun normalizeKey(key: String): String {
        // For example, "KODE_KARYAWAN" becomes "kodekaryawan", the same as "KODEKARYAWAN".
        return key.lowercase().filter { it.isLetterOrDigit() }
    }

    private fun string(row: Map<String, Any?>, vararg keys: String): String {
        keys.forEach { key ->
            val value = row[key]?.toString()?.trim()
            if (!value.isNullOrBlank()) return value
        }
        if (row.isEmpty() || keys.isEmpty()) return ""
        // Fall back to keys that match once case and punctuation are ignored
        val normalizedKeys = keys.map { normalizeKey(it) }.toSet()
        row.forEach { (key, value) ->
            if (value == null) return@forEach
            val normalizedKey = normalizeKey(key)
            if (normalizedKey in normalizedKeys) {
                val text = value.toString().trim()
                // Unlike employeeKey, the text "null" is returned here as a real value.
                if (text.isNotBlank()) return text
            }
        }
        return ""
    }

    private fun hasEmployeeCacheForScope(
        context: Context,
        fcba: String?,
        afdeling: String?
    ): Boolean {
        // A missing file or malformed JSON makes the check return false instead of throwing.
        return runCatching {
            val cacheFile = File(File(context.filesDir, "sync_cache"), "employee.json")
            if (!cacheFile.exists()) return@runCatching false
            val type = object : TypeToken<List<Map<String, Any?>>>() {}.type
            val rows: List<Map<String, Any?>> = Gson().fromJson(cacheFile.readText(), type) ?: emptyList()
            if (rows.isEmpty()) return@runCatching false

            val scopeFcba = fcba?.trim().orEmpty()
            val scopeAfdeling = afdeling?.trim().orEmpty()
            rows.any { row ->
                val rowNik = string(row, "FCCODE", "fccode", "NIK", "nik", "kode_karyawan", "KODEKARYAWAN")
                if (rowNik.isBlank()) return@any false

                val activation = string(row, "ACTIVATION", "activation")
                // A row with no activation value counts as active; any other value except "Y" (in
                // any case) excludes the row.
                if (activation.isNotBlank() && !activation.equals("Y", ignoreCase = true)) return@any false

                val rowFcba = string(row, "FCBA", "fcba", "ESTATE", "estate", "KEBUN", "kebun")
                val rowAfdeling = string(row, "SECTIONNAME", "sectionname", "AFDELING", "afdeling")

                // A blank scope matches every row, so with no scope any active employee with an id
                // is enough.
                val fcbaMatches = scopeFcba.isBlank() || rowFcba.equals(scopeFcba, ignoreCase = true)
                if (!fcbaMatches) return@any false
                scopeAfdeling.isBlank() || rowAfdeling.equals(scopeAfdeling, ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    private data class FcbaFailure(
        val fcba: String,
        val httpCode: Int?,
        val message: String?
    )

    enum class SyncMode {
        FULL,
        SESSION_SCOPE,
        BUSINESS_UNIT,
        USERS,
        EMPLOYEE,
        TPH,
        VEHICLE,
        BLOK,
        JALAN,
        SECTION,
        FIELD
    }
}
