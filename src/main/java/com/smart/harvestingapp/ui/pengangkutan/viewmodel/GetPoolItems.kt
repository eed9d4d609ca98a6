/*
 * Works out how many bunches of a transport session's own weighing items (type 1) are still
 * unprocessed. It totals type 2 output from the local store and the drafts per document number,
 * subtracts that from each type 1 item's output, and drops items with under one bunch left.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.content.Context
import com.smart.harvestingapp.data.network.PengangkutanDto
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore

internal suspend fun FormPengangkutanViewModel.getPoolItemsBlock(
    context: Context,
    noPengangkutan: String
): List<PengangkutanDto> {

    // 1. LIHAT KAS LOCAL & DRAFT (TYPE 2 = SUDAH DIOLAH)
    val allLocal = PengangkutanLocalStore.loadLocal(context)
    val allDrafts = PengangkutanDraftStore.loadDrafts(context)

    // Totals are keyed by document number, so several type 2 records for one document, local or
    // draft, add up.
    val processedMap = mutableMapOf<String, Double>()

    allLocal.forEach {
        if (it.type_pengangkutan == 2) {
            // Trimming and lowercasing let " DOC1" and "doc1" share one total; output that is not
            // a number counts as 0.
            val key = it.nodokumen?.trim()?.lowercase().orEmpty()
            if (key.isNotBlank()) {
                processedMap[key] = (processedMap[key] ?: 0.0) + (it.output?.toDoubleOrNull() ?: 0.0)
            }
        }
    }
    allDrafts.forEach {
        if (it.type_pengangkutan == 2) {
            val key = it.nodokumen?.trim()?.lowercase().orEmpty()
            if (key.isNotBlank()) {
                processedMap[key] = (processedMap[key] ?: 0.0) + (it.output?.toDoubleOrNull() ?: 0.0)
            }
        }
    }

    // 2. BACA PUNYA SENDIRI (TIMBANGAN / TYPE 1)
    val myLocalItems = allLocal.filter { it.nopengangkutan == noPengangkutan && it.type_pengangkutan == 1 }

    return myLocalItems.mapNotNull { originalItem ->
        val outputJjg = originalItem.output?.toDoubleOrNull() ?: 0.0
        val key = originalItem.nodokumen?.trim()?.lowercase().orEmpty()
        // A blank key is never stored, so such items subtract nothing.
        val processedJjg = processedMap[key] ?: 0.0

        // 3. HITUNG SISA RAIL
        val sisaJjg = outputJjg - processedJjg

        // Cuma ambil kalau minimal ada 1 tandan yang nyangkut
        if (sisaJjg < 1.0) return@mapNotNull null

        // Truncates, e.g. 12.7 left gives 12, which is written into both totaljanjang and output.
        val tandan = sisaJjg.toInt()

        // Bawa sisa ke sesi
        originalItem.copy(totaljanjang = tandan.toString(), output = tandan.toString())
    }
}
