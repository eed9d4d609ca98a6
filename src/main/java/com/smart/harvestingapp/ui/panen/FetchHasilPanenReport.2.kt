package com.smart.harvestingapp.ui.panen

import com.smart.harvestingapp.data.network.ApiService
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Ambil laporan hasil panen di bawah semaphore; respons gagal atau error menghasilkan daftar kosong.
 */
suspend fun fetchHasilPanenReport(
    semaphore: Semaphore,
    service: ApiService,
    cleanCombo: LinkedHashMap<String, String>
): List<Map<String, Any?>> {
    return semaphore.withPermit {
        val response = runCatching { service.getHasilPanenReport(cleanCombo) }.getOrNull()
        // Both the HTTP status and the body's success flag must be true; otherwise, or if the call
        // throws, the result is an empty list.
        if (response?.isSuccessful == true && response.body()?.success == true) {
            (response.body()?.data).orEmpty().filterNotNull()
        } else {
            emptyList()
        }
    }
}
