/*
 * Rebuilds poolTransports from the local and draft stores. Output of type 2 records from both
 * stores is summed per trimmed, lowercased document number. Type 1 records from the local store
 * are grouped by nopengangkutan, and a group stays when any member's output, less the summed
 * output for its document, is at least 1. The pool is cleared and refilled. Being suspend, this
 * must be called from a coroutine.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import android.content.Context
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanDraftStore
import com.smart.harvestingapp.ui.pengangkutan.PengangkutanLocalStore

internal suspend fun FormPengangkutanViewModel.loadPoolTransportsBlock(context: Context) {
    val allLocal = PengangkutanLocalStore.loadLocal(context)
    val allDrafts = PengangkutanDraftStore.loadDrafts(context)

    val loadedOutputMap = mutableMapOf<String, Double>()
    // Trimming and lowercasing gives " A1" and "a1" one key, and blank document numbers are
    // skipped.
    allLocal.filter { it.type_pengangkutan == 2 }.forEach { inv ->
        val doc = inv.nodokumen?.trim()?.lowercase() ?: ""
        if (doc.isNotBlank()) {
            loadedOutputMap[doc] = (loadedOutputMap[doc] ?: 0.0) + (inv.output?.toDoubleOrNull() ?: 0.0)
        }
    }
    // Drafts add to the same totals, so 4 local plus 3 draft on one document gives 7.
    allDrafts.filter { it.type_pengangkutan == 2 }.forEach { inv ->
        val doc = inv.nodokumen?.trim()?.lowercase() ?: ""
        if (doc.isNotBlank()) {
            loadedOutputMap[doc] = (loadedOutputMap[doc] ?: 0.0) + (inv.output?.toDoubleOrNull() ?: 0.0)
        }
    }

    val transports = allLocal.filter { it.type_pengangkutan == 1 }
    
    // Keep transports that still have at least 1 unit of output not yet loaded
    val existingNoPeng = transports.groupBy { it.nopengangkutan }
        .filter { entry ->
            entry.value.any { peng ->
                val jml = peng.output?.toDoubleOrNull() ?: 0.0
                // A blank document key is never stored, so the record counts as having nothing
                // loaded.
                val doc = peng.nodokumen?.trim()?.lowercase() ?: ""
                val masuk = loadedOutputMap[doc] ?: 0.0
                // For example, output "10" with 9.5 loaded leaves 0.5 and fails, while 9.0 loaded
                // passes.
                jml - masuk >= 1.0
            }
        }.keys.filterNot { it.isNullOrBlank() }

    // Keeps one record per nopengangkutan and sorts newest first by comparing tanggal as
    // strings. Null dates sort last.
    poolTransports.clear()
    poolTransports.addAll(
        transports
            .filter { it.nopengangkutan in existingNoPeng }
            .distinctBy { it.nopengangkutan }
            .sortedByDescending { it.tanggal ?: "" }
    )
}
