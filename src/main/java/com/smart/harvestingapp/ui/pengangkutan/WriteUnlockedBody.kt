/*
 * Saves the record list after pruning old entries. It writes JSON to a temp file, copies the
 * current primary to the backup and swaps temp in as the primary, then refreshes the cache; any
 * failure is logged and returned inside the Result.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.util.Log
import com.smart.harvestingapp.data.network.PengangkutanDto
import java.io.FileOutputStream

internal fun writeUnlockedBody(context: Context, list: List<PengangkutanDto>) =
        runCatching {
        // Copying keeps pruneOldRecords from changing the caller's list.
        val pruned = list.toMutableList()
        PengangkutanLocalStore.pruneOldRecords(pruned)

        val (primary, backup, temp) = PengangkutanLocalStore.getStoreFiles(context)
        primary.parentFile?.let { parent ->
            if (!parent.exists()) parent.mkdirs()
        }
        // Write to the temp file first, then swap it in as the main store
            FileOutputStream(temp).writer(Charsets.UTF_8).buffered().use { w ->
                PengangkutanLocalStore.gson.toJson(pruned, w)
            }
        Log.d("PENGANGKUTAN_STORE", "Temp store berhasil ditulis: ${temp.absolutePath}")

        // The backup takes the previous primary; a failed copy is only logged and does not stop
        // the swap.
        if (primary.exists()) {
            runCatching { primary.copyTo(backup, overwrite = true) }
                .onSuccess { Log.d("PENGANGKUTAN_STORE", "Backup store diperbarui: ${backup.absolutePath}") }
                .onFailure { err -> Log.e("PENGANGKUTAN_STORE", "Gagal memperbarui backup store", err) }
        }

        PengangkutanLocalStore.replaceStoreFile(temp, primary)
        // The cache is set only after the swap, so a failed write leaves the old cache in place.
        PengangkutanLocalStore.cachedList = pruned
        Log.d("PENGANGKUTAN_STORE", "Store pengangkutan tersimpan aman: ${primary.absolutePath}")
    }.onFailure { err ->
        Log.e("PENGANGKUTAN_STORE", "Gagal menyimpan store pengangkutan", err)
    }
