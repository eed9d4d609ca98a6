package com.smart.harvestingapp.ui.absensi

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared by all attendance read-modify-write steps in this file. Mutex is not reentrant, so code
 * inside withLock must call the Unlocked helpers.
 */
private val attendanceMutex = Mutex()

// Pastikan field kemandoran konsisten per record untuk kombinasi FCBA+AFD+mandoranRaw.
// Record yang kemandorannya masih kode mentah / kosong diperbarui ke kode kemandoran untuk API.
suspend fun ensureLocalKemandoranKeyForScope(
    context: Context,
    fcba: String?,
    afdeling: String?,
    level: String?,
    mandoranRaw: String?,
) {
    val raw = mandoranRaw?.trim().orEmpty()
    val desired = buildKemandoranForApi(level, raw).trim()
    val lvlUpper = level?.trim()?.uppercase(Locale.ROOT)
    val isAstOrAbove = lvlUpper == "AST" || lvlUpper == "MD1" || lvlUpper == "MGR" || lvlUpper == "KSI"
    // Levels AST, MD1, MGR and KSI never rewrite records.
    if (isAstOrAbove) return
    if (raw.isBlank() || desired.isBlank()) return

    val fcbaKey = fcba?.trim().orEmpty()
    val afdelingKey = afdeling?.trim().orEmpty()

    attendanceMutex.withLock {
        val list = readAttendanceUnlocked(context)
        var changed = false
        for (item in list) {
            // A blank FCBA or afdeling key turns that filter off; it does not select only blank
            // records.
            if (fcbaKey.isNotBlank() && item["fcba"]?.toString()?.trim()?.equals(fcbaKey, ignoreCase = true) != true) continue
            if (afdelingKey.isNotBlank()) {
                // section takes priority; afdeling is compared only when section is blank.
                val secOrAfd = item["section"]?.toString()?.trim().orEmpty().ifBlank { item["afdeling"]?.toString()?.trim().orEmpty() }
                if (!secOrAfd.equals(afdelingKey, ignoreCase = true)) continue
            }
            val kem = item["kemandoran"]?.toString()?.trim().orEmpty()
            val kemRaw = item["kemandoran_raw"]?.toString()?.trim().orEmpty()
            // A kemandoran with none of these prefixes is in neither family and may be moved to
            // either.
            val kemFamily = kem.startsWith("MD", ignoreCase = true) || kem.startsWith("PN", ignoreCase = true)
            val kemFamilyRaw = kem.startsWith("MT", ignoreCase = true) || kem.startsWith("BM", ignoreCase = true)
            val desiredIsMd = desired.startsWith("MD", ignoreCase = true) || desired.startsWith("PN", ignoreCase = true)
            val desiredIsMt = desired.startsWith("MT", ignoreCase = true) || desired.startsWith("BM", ignoreCase = true)

            // Jangan pindahkan record lintas family MD <-> MT.
            if ((kemFamily && desiredIsMt) || (kemFamilyRaw && desiredIsMd)) continue

            val matchByCode = kem.equals(raw, ignoreCase = true)
            // A blank kemandoran can match only through kemandoran_raw.
            val matchByRawOnly = kem.isBlank() && kemRaw.equals(raw, ignoreCase = true)
            val rawMatches = matchByCode || matchByRawOnly
            if (!rawMatches) continue

            if (!kem.equals(desired, ignoreCase = true)) {
                item["kemandoran"] = desired
                changed = true
            }
            // Isi kemandoran_raw bila kosong, tapi jangan ubah kalau sudah terisi
            if (kemRaw.isBlank()) {
                item["kemandoran_raw"] = raw
                changed = true
            }
        }
        // The store is rewritten only when some record changed.
        if (changed) writeAttendanceUnlocked(context, list)
    }
}

private fun extractTrailingDigitsOrNull(value: String): String? {
    val v = value.trim()
    if (v.isBlank()) return null
    // "MD12" gives "12". "A12B" falls through to the last digit run, "12". No digits gives null.
    val tail = Regex("(\\d+)$").find(v)?.groupValues?.getOrNull(1)
    if (tail != null) return tail
    val anyDigits = Regex("\\d+").findAll(v).lastOrNull()?.value
    return anyDigits
}
