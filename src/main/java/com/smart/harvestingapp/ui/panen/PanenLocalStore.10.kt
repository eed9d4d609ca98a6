package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import com.smart.harvestingapp.data.session.SessionStore
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PanenLocalStore {
    companion object {
        /**
         * Shared by every instance, so cleanups cannot interleave their read of the store with
         * another's write and drop its changes.
         */
        private val syncMutex = Mutex()

    }

    /**
     * Returns a match only when the key maps to exactly one entry; a blank key, no entries or
     * duplicates give null.
     */
    private fun <T> uniqueCandidate(map: Map<String, List<T>>, key: String): T? {
        if (key.isBlank()) return null
        val list = map[key] ?: emptyList()
        return if (list.size == 1) list.first() else null
    }

    suspend fun cleanupInvalidSyncedPanenForScope(
        context: Context?,
        dateStr: String?,
        fcba: String?,
        afdeling: String?,
        kemandoran: String?,
        level: String? = null
    ): Boolean = syncMutex.withLock {
        return@withLock withContext(Dispatchers.IO) {

            val list = dataStore.data.first().orEmpty()
            var removedIfGuestCount = 0
            val kept = list.filterNot { item ->
                if (!isSyncedDto(item)) return@filterNot false
                if (!isIncompleteSyncedPanenPlaceholder(item)) return@filterNot false
                if (!isLocalPanenPending(item)) {
                    removedIfGuestCount++
                }
                true
            }
            // Nothing removed means no write, and false is returned.
            if (removedIfGuestCount == 0) {

                return@withContext false
            }
            dataStore.write { kept }

            true
        }
    }

    suspend fun syncPendingLocalPanen(context: Context?, session: SessionStore?, api: ApiService?) {
        withContext(Dispatchers.IO) {

        }
    }

    fun normalizeTanggalYmd(raw: String?, fallbackYmd: String): String {
        val v = raw?.trim().orEmpty()
        if (v.isBlank()) return fallbackYmd
        val ymdRegex = """^\d{4}-\d{2}-\d{2}""".toRegex()
        // Any value starting with yyyy-MM-dd returns those characters as written, so no time-zone
        // shift is applied to it.
        ymdRegex.find(v)?.let { return it.value }

        // A "-" after the T also counts as an offset.
        val hasTimezone = v.contains("T") && (
                v.endsWith("Z") ||
                        v.substringAfter("T").contains("+") ||
                        v.substringAfter("T").contains("-")
                )

        if (hasTimezone) {
            val formats = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'"
            )


            for (pattern in formats) {
                val parsed = runCatching {
                    SimpleDateFormat(pattern, Locale.US).apply {
                        // A literal 'Z' carries no zone for the parser, so UTC is set; XXX
                        // patterns read the offset from the text.
                        if (pattern.endsWith("'Z'")) {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }
                    }.parse(v)
                }.getOrNull()

                if (parsed != null) {
                    return SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                        // Formatting in the device zone can give a different day than the UTC
                        // instant.
                        timeZone = TimeZone.getDefault()
                    }.format(parsed)
                }
            }
        }

        val candidates = listOf(
            "dd-MM-yyyy",
            "dd/MM/yyyy"
        )

        for (pattern in candidates) {
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.forLanguageTag("id-ID")).parse(v)
            }.getOrNull()

            if (parsed != null) {
                return SimpleDateFormat("yyyy-MM-dd", Locale.forLanguageTag("id-ID"))
                    .format(parsed)
            }
        }

        return fallbackYmd
    }

    // A synced entry without employee id, name or positive output is treated as a placeholder.
    private fun isIncompleteSyncedPanenPlaceholder(item: HarvestingDto): Boolean {
        // Pending local entries are never placeholders.
        if (isLocalPanenPending(item)) return false
        val nik = item.kode_karyawan?.trim().orEmpty()
        val nama = item.nama_karyawan?.trim().orEmpty()
        val output = item.output?.trim().orEmpty()
        // The text "null" in any case and "-" count as missing.
        val hasNik = nik.isNotBlank() && !nik.equals("null", true) && nik != "-"
        val hasNama = nama.isNotBlank() && !nama.equals("null", true) && nama != "-" && nama != "."
        // Non-numeric, zero or negative output counts as no output.
        val hasOutput = (output.toDoubleOrNull() ?: 0.0) > 0.0
        return !hasNik && !hasNama && !hasOutput
    }
}
