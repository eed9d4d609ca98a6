/*
 * Reads the locally stored attendance records on the IO dispatcher and returns the workers present
 * for one date, fcba, afdeling and gang as (employee code, name, noancak) triples. Each record's
 * date is first rewritten to yyyy-MM-dd. Every field is looked up under several key spellings, and
 * text is compared ignoring case. When both destination values are non-blank, only ASISTENSI or
 * ASSISTENSI records whose normalized destination matches are kept; otherwise those records are
 * excluded. Rows whose noancak contains BM are dropped, and the rest are sorted by employee code.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import com.smart.harvestingapp.ui.absensi.loadLocalAttendance
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * today is compared by exact string equality with the normalized record date, so it must be given
 * in yyyy-MM-dd form.
 */
internal suspend fun loadPemanenList(
    context: Context,
    fcba: String,
    afdeling: String,
    gangcode: String,
    today: String,
    computedFcbaDestination: String?,
    computedAfdelingDestination: String?
): List<Triple<String, String, String>> = withContext(Dispatchers.IO) {
    val entries = loadLocalAttendance(context)
    println("DoketPanen: --- LOADING NO PEMANEN ---")
    println("DoketPanen: Session Info -> fcba='$fcba', afdeling='$afdeling', gangcode='$gangcode', today='$today'")
    
    // Both destinations must be non-blank to switch into asistensi mode. If either one is null or
    // blank, the regular filter applies instead.
    val isAsistensiForm = !computedFcbaDestination.isNullOrBlank() && !computedAfdelingDestination.isNullOrBlank()
    
    entries.asSequence()
        .mapNotNull { item ->
            val tgl = (item["tanggal"] ?: item["TANGGAL"])?.toString()?.trim() ?: ""
            // A value such as dd/MM/yyyy is parsed and reformatted as yyyy-MM-dd. If parsing
            // fails, the raw text is kept, and the record then matches only if that text equals
            // today.
            val normalizedTgl = when {
                tgl.contains("/") -> {
                    try {
                        val date = SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(tgl)!!
                        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
                    } catch (e: Throwable) { tgl }
                }
                // Dash-separated values that do not start with 2 are parsed as dd-MM-yyyy. Values
                // starting with 2 pass through unchanged.
                tgl.contains("-") && !tgl.startsWith("2") -> {
                    try {
                        val date = SimpleDateFormat("dd-MM-yyyy", Locale.US).parse(tgl)!!
                        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
                    } catch (e: Throwable) { tgl }
                }
                else -> tgl
            }

            val itemFcba = (item["fcba"] ?: item["FCBA"])?.toString()?.trim() ?: ""
            // The first non-null key in the chain wins. If all are missing, the result is an empty
            // string, which matches only an empty session value.
            val itemAfdeling = (item["section"] ?: item["SECTION"] ?: item["afdeling"] ?: item["AFDELING"])
                ?.toString()?.trim() ?: ""
            val itemGang = (item["kemandoran"] ?: item["KEMANDORAN"] ?: item["gang"] ?: item["GANG"])
                ?.toString()?.trim() ?: ""
            val itemAttType = item["attendance_type"]?.toString()?.trim() ?: ""
            
            val isMatch = normalizedTgl == today &&
                itemFcba.equals(fcba, ignoreCase = true) &&
                itemAfdeling.equals(afdeling, ignoreCase = true) &&
                itemGang.equals(gangcode, ignoreCase = true)
                
            // A record must match all four of date, fcba, afdeling and gang, or it is skipped.
            if (!isMatch) return@mapNotNull null
            
            val isAsistensi = itemAttType.equals("ASISTENSI", ignoreCase = true) || itemAttType.equals("ASSISTENSI", ignoreCase = true)
            
            if (isAsistensiForm) {
                if (!isAsistensi) return@mapNotNull null
                
                // Validate destination as well
                val itemFcbaDest = item["fcba_destination"]?.toString()?.trim() ?: ""
                val itemAfdDest = item["section_destination"]?.toString()?.trim() ?: ""
                
                // The target and the record's destination go through the same normalizers, so they
                // are compared in the same form.
                val normalizedTargetFcba = normalizeFcba(computedFcbaDestination ?: "")
                val normalizedItemFcbaDest = normalizeFcba(itemFcbaDest)
                
                val normalizedTargetAfd = normalizeSection(computedAfdelingDestination ?: "")
                val normalizedItemAfdDest = normalizeSection(itemAfdDest)
                
                if (normalizedItemFcbaDest != normalizedTargetFcba || normalizedItemAfdDest != normalizedTargetAfd) {
                    return@mapNotNull null
                }
            } else {
                if (isAsistensi) return@mapNotNull null
            }

            // Missing code, name or noancak fields become empty strings, not nulls.
            Triple(
                (item["kode_karyawan"] ?: item["KODEKARYAWAN"] ?: item["nik"] ?: item["NIK"])?.toString() ?: "",
                (item["nama_karyawan"] ?: item["NAMAKARYAWAN"] ?: item["nama"] ?: item["NAME"])?.toString() ?: "",
                (item["noancak"] ?: item["NOANCAK"] ?: item["no_ancak"] ?: item["NO_ANCAK"] ?: item["ancak"]
                    ?: item["ANCAK"])?.toString() ?: ""
            )
        }
        .filter { (_, _, noAncak) -> !noAncak.trim().contains("BM", ignoreCase = true) }
        .sortedBy { it.first }
        .toList()
}
