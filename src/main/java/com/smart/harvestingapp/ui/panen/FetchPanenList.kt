/*
 * Fetches the harvesting list from ApiService under a shared Semaphore permit, in the same way as
 * the harvest report fetch. It drops blank filters, returns an empty list on 404 and throws
 * IllegalStateException on any other failure. Unlike the report, any 2xx reply counts as success,
 * and the body's success flag is not checked.
 */
package com.smart.harvestingapp.ui.panen

import android.util.Log
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.HarvestingDto
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun fetchPanenList(
    semaphore: Semaphore,
    combo: Map<String, String>,
    api: ApiService
): List<HarvestingDto> = semaphore.withPermit {
    // An exception here leaves response null, which leads to the throw with status -1.
    val result = runCatching {
        Log.d("PanenSync", "Fetching remote panens for combo: $combo")

        // Blank filters are dropped from the query
        val safeCombo = combo.toMutableMap()
        // Removing blank keys means the query has no empty filter value for that key.
        if (safeCombo["fcba"].isNullOrBlank()) safeCombo.remove("fcba")
        if (safeCombo["section"].isNullOrBlank()) safeCombo.remove("section")
        if (safeCombo["afdeling"].isNullOrBlank()) safeCombo.remove("afdeling")
        if (safeCombo["kemandoran"].isNullOrBlank()) safeCombo.remove("kemandoran")

        api.getPanens(safeCombo)
    }
    result.exceptionOrNull()?.let {
        Log.e("PanenSync", "Exception fetching remote panens for combo: $combo", it)
    }
    val response = result.getOrNull()

    // A 2xx reply with a null body or null data returns an empty list and does not throw.
    if (response?.isSuccessful == true) {
        response.body()?.data ?: emptyList()
    } else if (response?.code() == 404) {
        emptyList()
    } else {
        val status = response?.code() ?: -1
        // The exception message comes first, then the HTTP status message, and the fixed text is
        // used only when neither exists.
        val message = result.exceptionOrNull()?.message ?: response?.message() ?: "Koneksi gagal"
        Log.e("PanenSync", "API error getPanens: $status $message")
        throw IllegalStateException("API error: $status $message")
    }
}
