package com.smart.harvestingapp.ui.absensi

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.Gson
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.panen.PanenLocalStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sinkronisasi data TPH dari server untuk asistensi.
 * Menggabungkan cache lama dengan data baru berdasarkan fcba dan afdeling.
 * Menyimpan hasil ke cache lokal.
 */
suspend fun syncTphForAsistensi(
    sessionStore: SessionStore,
    targetFcba: String,
    targetAfd: String,
    context: Context,
    isSyncingTphAsistensi: MutableState<Boolean>,
) {
    // Failures from the request, parsing or file writes are caught here and shown as a message
    // instead of escaping the caller.
    runCatching {
        val api = ApiClient.createApiService(sessionStore)
        val response =
            api.getTphs(
                mapOf(
                    "fcba" to targetFcba,
                    "afdeling" to targetAfd,
                ),
            )
        val allBody = response.body()
        if (response.isSuccessful && allBody != null && allBody.success) {
            // A null data list counts as empty, so the cached entries for this fcba and afdeling
            // are still removed.
            val serverData = allBody.data ?: emptyList()

            // Cached rows match after trimming and ignoring case, so " A1" and "a1" both count as
            // the target block and get replaced.
            val oldCache = PanenLocalStore.loadCachedTph(context).toMutableList()
            // Hapus data lama dengan fcba + afd yang sama
            oldCache.removeAll { (it.fcba?.trim() ?: "").equals(targetFcba, ignoreCase = true) && (it.afdeling?.trim() ?: "").equals(targetAfd, ignoreCase = true) }
            // Gabung data lama yang masih valid dengan data TPH baru dari server
            val mergedList = oldCache + serverData

            // Simpan ke file (tph.json pakai Gson)
            val gson = Gson()
            val dir = File(context.filesDir, "sync_cache")
            if (!dir.exists()) dir.mkdirs()
            // The merged list is also written to sync_cache/tph.json, in addition to the copy
            // saved by saveCachedTph.
            File(dir, "tph.json").writeText(gson.toJson(mergedList))
            PanenLocalStore.saveCachedTph(context, mergedList)

            // Toast-style feedback needs the main thread.
            withContext(Dispatchers.Main) {
                showTphDownloadSuccess(context, serverData)
            }
        } else {
            withContext(Dispatchers.Main) {
                showTphDownloadFailure(context, response)
            }
        }
    }.onFailure { e ->
        withContext(Dispatchers.Main) {
            showTphDownloadError(context, e)
        }
    }
    // Cleared after the success, error and failure paths, so the sync indicator does not stay on.
    isSyncingTphAsistensi.value = false
}
