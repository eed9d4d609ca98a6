/*
 * Fetches the harvest report from ApiService under a caller-supplied Semaphore, so concurrent
 * calls sharing one semaphore are capped at its permit count. Both overloads count a result as
 * good only when the HTTP call succeeds and the body's success flag is true. The first overload
 * drops blank filter values first, returns an empty list on 404 and throws IllegalStateException
 * for any other failure. The second overload sends the map unchanged and turns every failure into
 * an empty list.
 */
package com.smart.harvestingapp.ui.panen

import android.util.Log
import com.smart.harvestingapp.data.network.ApiService
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun fetchHasilPanenReport(
    semaphore: Semaphore,
    combo: Map<String, String>,
    api: ApiService
): List<Map<String, Any>> = semaphore.withPermit {
    // Any exception from logging, copying or the call is captured here, so response below becomes
    // null and the exception message is used for the error.
    val result = runCatching {
        Log.d("PanenSync", "Fetching remote hasil panen report for combo: $combo")

        // Blank filters are dropped from the query
        val safeCombo = combo.toMutableMap()
        // Only these four keys are checked; blank values under other keys are sent as they are.
        if (safeCombo["fcba"].isNullOrBlank()) safeCombo.remove("fcba")
        if (safeCombo["section"].isNullOrBlank()) safeCombo.remove("section")
        if (safeCombo["afdeling"].isNullOrBlank()) safeCombo.remove("afdeling")
        if (safeCombo["kemandoran"].isNullOrBlank()) safeCombo.remove("kemandoran")

        api.getHasilPanenReport(safeCombo)
    }
    result.exceptionOrNull()?.let {
        Log.e("PanenSync", "Exception fetching remote report for combo: $combo", it)
    }
    val response = result.getOrNull()

    // A 200 reply whose body has success false skips both branches and throws with status 200.
    if (response?.isSuccessful == true && response.body()?.success == true) {
        response.body()?.data ?: emptyList()
    } else if (response?.code() == 404) {
        emptyList()
    } else {
        // A status of -1 means no HTTP response arrived, for example when the call threw.
        val status = response?.code() ?: -1
        val message = result.exceptionOrNull()?.message ?: response?.message() ?: "Koneksi gagal"
        Log.e("PanenSync", "API error getHasilPanenReport: $status $message")
        throw IllegalStateException("API error: $status $message")
    }
}

/**
 * Ambil laporan hasil panen di bawah semaphore; respons gagal atau error menghasilkan daftar kosong.
 */
suspend fun fetchHasilPanenReport(
    semaphore: Semaphore,
    service: ApiService,
    cleanCombo: LinkedHashMap<String, String>
): List<Map<String, Any?>> {
    return semaphore.withPermit {
        // Exceptions are swallowed here, so a failed call returns an empty list instead of
        // throwing.
        val response = runCatching { service.getHasilPanenReport(cleanCombo) }.getOrNull()
        if (response?.isSuccessful == true && response.body()?.success == true) {
            (response.body()?.data).orEmpty().filterNotNull()
        } else {
            emptyList()
        }
    }
}
