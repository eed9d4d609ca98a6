package com.smart.harvestingapp.ui.panen

import android.content.Context
import java.io.File

internal suspend fun lookupEmployeeNameAction(nik: String?, context: Context): String? {
    // Normalised the same way as the map codes, so " 12345.0 " becomes "12345".
    val key = (nik?.trim()?.lowercase() ?: "").removeSuffix(".0")
    if (key.isBlank()) return null

    // Once the map is built, every later lookup uses it and never rebuilds it from the list.
    PanenLocalStore.cachedEmployeesMap?.let { return it[key] }

    val list = PanenLocalStore.cachedEmployees ?: runCatching {
        val employeeFile = File(File(context.filesDir, "sync_cache"), "employee.json")
        if (!employeeFile.exists()) {
            emptyList()
        } else {
            val type = EmployeeMapListType().type
            employeeFile.bufferedReader().use {
                PanenLocalStore.gson.fromJson<List<Map<String, Any?>>>(it, type) ?: emptyList()
            }
        }
    }.getOrElse { emptyList() }.also {
        PanenLocalStore.cachedEmployees = it
    }

    val map = HashMap<String, String>(list.size)
    for (e in list) {
        var code: String? = null
        var name: String? = null
        // Every non-null entry is checked; a later matching key overrides an earlier one.
        for ((k, v) in e) {
            if (v == null) continue
            // Field names are compared without case or non-alphanumeric characters, so
            // "Kode_Karyawan" becomes "kodekaryawan".
            val nk = k.lowercase().replace(Regex("[^a-z0-9]"), "")
            if (nk == "fccode" || nk == "kodekaryawan" || nk == "nik") {
                val codeStr = v.toString().trim().lowercase().removeSuffix(".0")
                if (codeStr.isNotBlank() && codeStr != "null") {
                    code = codeStr
                }
            }
            if (nk == "fcname" || nk == "name" || nk == "namakaryawan") {
                val nameStr = v.toString().trim()
                if (nameStr.isNotBlank() && !nameStr.equals("null", ignoreCase = true)) {
                    name = nameStr
                }
            }
        }

        // Entries without both a code and a name are skipped. When codes repeat, the last entry
        // wins.
        if (!code.isNullOrBlank() && !name.isNullOrBlank()) {
            map[code] = name
        }
    }

    PanenLocalStore.cachedEmployeesMap = map
    return map[key]
}
