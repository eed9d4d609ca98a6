package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {

    val sessionDraftItems: SnapshotStateList<PengangkutanDto> = mutableStateListOf()
    private val sessionStore = SessionStore(application)


    // ================= PRE SUBMIT SUMMARY =================
    // Loads local fields and harvest records, matches scanned and drafted items to their
    // fields, groups them by block and planting year, and returns the summary.
    suspend fun preparePreSubmitSummary(context: Context): PreSubmitSummary {
        return withContext(Dispatchers.IO) {
            // 1. Load Metadata
            val allFields = loadAllFields(context)
            val allPanen = loadAllPanenLocal(context)
            // When several harvest records share a document number, associateBy keeps the last
            // one.
            val panenByDoc = allPanen.associateBy { it.nodokumen?.trim()?.lowercase().orEmpty() }
            val alphanumericRegex = Regex("[^a-z0-9]")

            // Pre-process fields into normalized lookup keys
            val processedFields = allFields.map { f ->
                val blockValue = (f["fccode"] ?: f["FCCODE"] ?: f["fcname"] ?: f["FCNAME"] ?: f["fieldcode"] ?: f["FIELDCODE"] ?: f["field_code"] ?: f["blok"] ?: f["BLOK"])
                    ?.toString()?.trim()?.lowercase()?.replace(alphanumericRegex, "") ?: ""

                // fcba is only trimmed and lowercased, not stripped of symbols, and the item's
                // fcbaKey gets the same treatment so the two stay comparable.
                val fcbaValue = (f["fcba"] ?: f["FCBA"] ?: f["kebun"] ?: f["KEBUN"])
                    ?.toString()?.trim()?.lowercase() ?: ""

                val afdRawValue = (f["afdeling"] ?: f["AFDELING"] ?: f["section"] ?: f["SECTION"] ?: f["sectionname"] ?: f["SECTIONNAME"])
                    ?.toString()?.trim()?.lowercase()?.replace(alphanumericRegex, "") ?: ""

                // Both the normalized code and the stripped raw afdeling are kept, so an item can
                // match on either form.
                val afdValue = normalizeAfdCode((f["afdeling"] ?: f["AFDELING"] ?: f["section"] ?: f["SECTION"] ?: f["sectionname"] ?: f["SECTIONNAME"])?.toString())

                // "-" is also the plantingYear for unmatched items, so fields without a year and
                // unmatched items end up in the same group.
                val planting_year = (f["planting_year"] ?: f["PLANTING_YEAR"] ?: f["plantingyear"] ?: f["tahuntanam"] ?: f["tahun_tanam"] ?: f["TAHUN_TANAM"] ?: f["thntanam"] ?: f["thn_tanam"] ?: f["THN_TANAM"] ?: f["planting_date"] ?: f["PLANTING_DATE"])
                    ?.toString()?.trim() ?: "-"

                // A missing or non-numeric bjr becomes 0.0, and later steps treat 0.0 as no bjr.
                val bjrValue = (f["bjr"] ?: f["BJR"] ?: f["bjr_value"] ?: f["nilai_bjr"] ?: f["NILAI_BJR"])?.toString()?.toDoubleOrNull() ?: 0.0

                object {
                    val block = blockValue
                    val fcba = fcbaValue
                    val afdRaw = afdRawValue
                    val afd = afdValue
                    val py = planting_year
                    val bjr = bjrValue
                }
            }

            // Session values are read once per call and are used only when neither the harvest
            // record nor the document number supplies fcba or afdeling.
            val fallbackFcba = sessionStore.fcbaFlow.first().orEmpty()
            val fallbackAfd = sessionStore.afdelingFlow.first().orEmpty()

            // DEBUG: cek apakah data fields ada
            Log.d("PRE_SUBMIT_DEBUG", "fieldsList size: ${allFields.size}, panenLocalList size: ${allPanen.size}")
            if (allFields.isNotEmpty()) {
                Log.d("PRE_SUBMIT_DEBUG", "First field entry: ${allFields.first().toString()}")
            }

            val items = mutableListOf<AggregatedItem>()

            // Add from scannedItems
            scannedItems.forEach { h ->
                val t = h.tJjg ?: 0
                // janjangRumus is total minus normal minus unripe, e.g. 100 - 80 - 5 = 15; it goes
                // negative when normal plus unripe exceeds the total.
                val n = h.jjgNormal ?: 0
                val m = h.mentah ?: 0
                items.add(AggregatedItem(
                    blok = h.blok ?: "-",
                    t_jjg = t,
                    janjangRumus = t - n - m,
                    brondolan = h.brodolan ?: 0,
                    mentah = m,
                    nodokumen = h.noDokumen ?: "",
                    outRech = t - (h.busuk_parteno50 ?: 0)
                ))
            }

            // Add from sessionDraftItems (Session items)
            sessionDraftItems.forEach { d ->
                val t = d.totaljanjang?.toDoubleOrNull()?.toInt() ?: 0
                // Values are parsed as Double and then truncated, so "12.0" gives 12 and "12.7"
                // also gives 12; unparseable text counts as 0.
                val n = d.janjangnormal?.toDoubleOrNull()?.toInt() ?: 0
                val m = d.mentah?.toDoubleOrNull()?.toInt() ?: 0
                items.add(AggregatedItem(
                    blok = d.fieldcode.orEmpty().ifBlank { extractBlokFromDocNum(d.nodokumen) },
                    t_jjg = t,
                    janjangRumus = t - n - m,
                    brondolan = d.brondolan?.toDoubleOrNull()?.toInt() ?: 0,
                    mentah = m,
                    nodokumen = d.nodokumen ?: "",
                    outRech = d.output?.toDoubleOrNull()?.toInt() ?: 0
                ))
            }

            // Blocks match when neither is blank and one equals, starts or ends with the other
            fun blockMatches(fBlock: String, target: String): Boolean {
                // Without this guard a blank key would match every field, since any string starts
                // and ends with an empty one.
                if (target.isBlank() || fBlock.isBlank()) return false
                // Loose on purpose: "a1" also matches "a10", and the first field in list order
                // wins, so field order decides ambiguous matches.
                return (fBlock == target) ||
                    (fBlock.startsWith(target)) ||
                    (target.startsWith(fBlock)) ||
                    (fBlock.endsWith(target)) ||
                    (target.endsWith(fBlock))
            }

            // 2. Process items and group
            val itemsWithMeta = items.map { item ->
                val docNum = item.nodokumen
                val blokRaw = item.blok
                val blokCode = cleanBlokCode(blokRaw)

                val panen = panenByDoc[docNum.trim().lowercase()]
                var fcba = panen?.fcba.orEmpty()
                var afd = panen?.afdeling.orEmpty()

                // Fallback dari nodokumen
                if ((fcba.isBlank() || afd.isBlank()) && docNum.contains("/")) {
                    val parts = docNum.split("/")
                    if (fcba.isBlank() && parts.isNotEmpty()) fcba = parts[0]
                    if (afd.isBlank() && parts.size > 1) afd = parts[1]
                }

                if (fcba.isBlank()) fcba = fallbackFcba
                if (afd.isBlank()) afd = fallbackAfd

                val key = blokCode.lowercase().replace(alphanumericRegex, "")
                val fcbaKey = fcba.trim().lowercase()
                val afdKey = normalizeAfdCode(afd)
                val afdRawKey = afd.trim().lowercase().replace(alphanumericRegex, "")

                // Gunakan matching yang sudah ada, atau fallback berdasarkan blok saja
                val matchField = processedFields.firstOrNull { f ->
                    blockMatches(f.block, key) && f.fcba == fcbaKey && (f.afd == afdKey || f.afdRaw == afdRawKey || f.afdRaw.contains(afdRawKey) || afdRawKey.contains(f.afdRaw))
                } ?: processedFields.firstOrNull { f ->
                    blockMatches(f.block, key) && f.fcba == fcbaKey
                } ?: processedFields.firstOrNull { f ->
                    blockMatches(f.block, key)
                }

                Log.d("PRE_SUBMIT_DEBUG", "blok=$blokCode (key=$key), docNum=$docNum, resolved fcba=$fcba, afd=$afd. Found matchField=${matchField != null}")
                ItemWithBjr(
                    blok = blokCode,
                    plantingYear = matchField?.py ?: "-",
                    bjr = matchField?.bjr ?: 0.0,
                    item = item
                )
            }

            // Group by Blok + Tahun Tanam
            val groupMap = itemsWithMeta.groupBy { Pair(it.blok, it.plantingYear) }

            val grouped = groupMap.map { (key, groupItems) ->
                val g_jjg = groupItems.sumOf { it.item.janjangRumus }
                val g_brdl = groupItems.sumOf { it.item.brondolan }
                // Items in one block and year group may have matched different fields, and only
                // the first positive bjr is used for the whole group.
                val bjrValue = groupItems.find { it.bjr > 0 }?.bjr ?: 0.0
                // Rounds half up, e.g. 15 janjang x 12.5 = 187.5 gives "188"; "-" when either
                // factor is zero or below.
                val hasilBjr = if (bjrValue > 0 && g_jjg > 0) Math.round(g_jjg * bjrValue).toString() else "-"

                PreSubmitGroupAggregate(
                    blok = key.first,
                    plantingYear = key.second,
                    grandJanjangPulang = g_jjg,
                    bjr = bjrValue,
                    hasilBjr = hasilBjr,
                    brondolan = g_brdl
                )
            }


            // 3. Totals
            val grandMentah = items.sumOf { it.mentah }

            // 4. Get Planned No
            val plannedNo = getPlannedNoPengangkutan(context)

            PreSubmitSummary(
                plannedNo = plannedNo,
                countItem = items.size,
                groups = grouped,
                grandMentah = grandMentah
            )
        }
    }

}
