package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlin.math.roundToLong

class FormPengangkutanViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)

    /*
     * Builds the pre-submit summary for a completed transport: it matches harvest records and
     * field data to transport items, then groups the results by block and planting year.
     */
    suspend fun getSummaryForCompletedTransport(context: Context, groupItems: List<PengangkutanDto>): PreSubmitSummary {
        return withContext(Dispatchers.IO) {
            val fieldsList = loadAllFields(context)
            val panenLocalList = loadAllPanenLocal(context)

            // Records with a blank document number all share the key "", and when keys repeat the
            // last record wins.
            val panenMap = panenLocalList.associateBy { it.nodokumen?.takeIf(String::isNotBlank)?.trim()?.lowercase() ?: "" }

            val alphanumericRegex = Regex("[^a-z0-9]")

            val processedFields = fieldsList.map { key ->
                object {
                    // Only a-z and 0-9 are kept, so "A-12 " becomes "a12" and separators never
                    // block a match.
                    val block = "${key["fccode"] ?: key["FCCODE"] ?: key["fcname"] ?: key["FCNAME"] ?: key["fieldcode"] ?: key["FIELDCODE"] ?: key["field_code"] ?: key["blok"] ?: key["BLOK"] ?: ""}".trim().lowercase().replace(alphanumericRegex, "")
                    val fcba = "${key["fcba"] ?: key["FCBA"] ?: key["kebun"] ?: key["KEBUN"] ?: ""}".trim().lowercase()
                    val afdRaw = "${key["afdeling"] ?: key["AFDELING"] ?: key["section"] ?: key["SECTION"] ?: key["sectionname"] ?: key["SECTIONNAME"] ?: ""}".trim().lowercase().replace(alphanumericRegex, "")
                    val afd = normalizeAfdCode((key["afdeling"] ?: key["AFDELING"] ?: key["section"] ?: key["SECTION"] ?: key["sectionname"] ?: key["SECTIONNAME"])?.toString())
                    // A missing planting year becomes "-", so unmatched blocks still group
                    // together.
                    val py = "${key["planting_year"] ?: key["PLANTING_YEAR"] ?: key["plantingyear"] ?: key["tahuntanam"] ?: key["tahun_tanam"] ?: key["TAHUN_TANAM"] ?: key["thntanam"] ?: key["thn_tanam"] ?: key["THN_TANAM"] ?: key["planting_date"] ?: key["PLANTING_DATE"] ?: "-"}".trim()
                    val bjr = "${key["bjr"] ?: key["BJR"] ?: key["bjr_value"] ?: key["nilai_bjr"] ?: key["NILAI_BJR"] ?: "0"}".toDoubleOrNull() ?: 0.0
                }
            }

            val activeFcba = sessionStore.fcbaFlow.first().orEmpty()
            val activeAfd = sessionStore.afdelingFlow.first().orEmpty()

            val items = groupItems.map { item ->
                val total = item.totaljanjang?.toDoubleOrNull()?.toInt() ?: 0
                val normal = item.janjangnormal?.toDoubleOrNull()?.toInt() ?: 0
                val mentah = item.mentah?.toDoubleOrNull()?.toInt() ?: 0
                val output = item.output?.toDoubleOrNull()?.toInt() ?: 0
                AggregatedItem(
                    item.fieldcode?.takeIf(String::isNotBlank) ?: extractBlokFromDocNum(item.nodokumen),
                    total,
                    total - normal - mentah,
                    item.brondolan?.toDoubleOrNull()?.toInt() ?: 0,
                    mentah,
                    item.nodokumen.orEmpty(),
                    output
                )
            }

            val itemsWithMeta = items.map { item ->
                val nodokumen = item.nodokumen
                val blokClean = cleanBlokCode(item.blok)

                val panenMatch = panenMap[nodokumen.trim().lowercase()]
                var lookupFcba = panenMatch?.fcba.orEmpty()
                var lookupAfd = panenMatch?.afdeling.orEmpty()
                // When the harvest record lacks estate or afdeling, the first and second "/"
                // segments of the document number stand in for them.
                if ((lookupFcba.isBlank() || lookupAfd.isBlank()) && nodokumen.contains("/")) {
                    val parts = nodokumen.split("/")
                    if (lookupFcba.isBlank() && parts.isNotEmpty()) lookupFcba = parts[0]
                    if (lookupAfd.isBlank() && parts.size > 1) lookupAfd = parts[1]
                }
                // The session's active estate and afdeling are the last fallback.
                if (lookupFcba.isBlank()) lookupFcba = activeFcba
                if (lookupAfd.isBlank()) lookupAfd = activeAfd

                // Prefix or suffix containment in either direction, so "a1" matches "a12"; the
                // first field in list order wins, and blank codes never match.
                fun matches(fBlock: String, target: String): Boolean {
                    if (target.isBlank() || fBlock.isBlank()) return false
                    return fBlock == target ||
                        fBlock.startsWith(target) ||
                        target.startsWith(fBlock) ||
                        fBlock.endsWith(target) ||
                        target.endsWith(fBlock)
                }

                val shortBlock = blokClean.lowercase().replace(alphanumericRegex, "")

                val keyFcbaClean = lookupFcba.trim().lowercase()
                val keyAfd = normalizeAfdCode(lookupAfd)
                val keyAfdRaw = lookupAfd.trim().lowercase().replace(alphanumericRegex, "")

                // Prefer block + estate + afdeling, then block + estate, then block alone.
                val exactAndAfd = processedFields.find {
                    // An empty keyAfdRaw is contained in every string, so a blank afdeling leaves
                    // only block and estate constrained.
                    matches(it.block, shortBlock) && it.fcba == keyFcbaClean && (it.afd == keyAfd || it.afdRaw == keyAfdRaw || it.afdRaw.contains(keyAfdRaw) || keyAfdRaw.contains(it.afdRaw))
                }
                val firstFcbaMatch = exactAndAfd ?: processedFields.find {
                    matches(it.block, shortBlock) && it.fcba == keyFcbaClean
                }
                val anyBlockMatch = firstFcbaMatch ?: processedFields.find {
                    matches(it.block, shortBlock)
                }

                ItemWithBjr(
                    blokClean,
                    anyBlockMatch?.py ?: "-",
                    anyBlockMatch?.bjr ?: 0.0,
                    item
                )
            }

            // Groups are keyed by cleaned block and planting year.
            val summaryGroups = itemsWithMeta.groupBy { Pair(it.blok, it.plantingYear) }.map { (key, groupItemsList) ->
                val totalR = groupItemsList.sumOf { it.item.janjangRumus }
                val brond = groupItemsList.sumOf { it.item.brondolan }
                // The first positive bjr in the group is used; for example, 120 bunches at 18.5
                // give 2220.
                val bVal = groupItemsList.find { it.bjr > 0 }?.bjr ?: 0.0
                PreSubmitGroupAggregate(
                    key.first,
                    key.second,
                    totalR,
                    bVal,
                    if (bVal > 0 && totalR > 0) "${(totalR * bVal).roundToLong()}" else "-",
                    brond
                )
            }

            PreSubmitSummary(
                groupItems.firstOrNull()?.nopengangkutan.orEmpty(),
                items.size,
                summaryGroups,
                items.sumOf { it.mentah }
            )
        }
    }
}
