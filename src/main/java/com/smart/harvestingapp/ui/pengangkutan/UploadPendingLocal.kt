/*
 * Uploads locally stored transport rows that are still pending to the server. It returns early if
 * the session level is excluded from upload sync. Otherwise it loads the local list, collects the
 * indexes of pending rows and sends each row as a create request. A success replaces that row in
 * place with the server-merged, name-enriched version. A failure is only logged, so the row stays
 * pending for a later run. The list is written back once at the end, and only if at least one row
 * changed.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import android.util.Log
import com.smart.harvestingapp.data.network.ApiService
import com.smart.harvestingapp.data.network.PengangkutanCreateRequest
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.util.isUploadSyncExcludedLevel
import kotlinx.coroutines.flow.first
import retrofit2.HttpException

/**
 * Upload data pengangkutan lokal yang masih pending ke backend.
 * - Sukses => row diganti hasil merge dengan data server, lalu list disimpan ulang (listLocal).
 */
suspend fun uploadPendingLocal(
    session: SessionStore,
    context: Context,
    api: ApiService
) {
    // first() suspends until the level flow emits once and then takes that single value without
    // keeping a collector open.
    val level = session.levelFlow.first()
    if (isUploadSyncExcludedLevel(level)) return

    val listLocal = PengangkutanLocalStore.loadLocal(context).toMutableList()
    // Indexes rather than rows are collected so that a successful upload can overwrite the same
    // slot, which keeps the saved list in its original order.
    val pendingIndexes = listLocal
        .indices
        .filter { PengangkutanLocalStore.isLocalPending(listLocal[it]) }

    // With nothing pending, no network call and no save happen.
    if (pendingIndexes.isEmpty()) return

    var changed = false

    pendingIndexes.forEach { idx ->
        val row = listLocal[idx]
        
        // Debug: log data sebelum kirim
        val normalizedTanggal = PengangkutanLocalStore.normalizeTanggalYmd(row.tanggal, "")
        // The date logged here is the same normalized value sent in the request built below. In
        // that request, null text fields become empty strings, and required counts that fail to
        // parse become 0.0.
        Log.d("SYNC_DEBUG", "Mengirim pengangkutan ke server: nopengangkutan=${row.nopengangkutan}, nospb=${row.nospb}, nodokumen=${row.nodokumen}, tanggal=$normalizedTanggal, fcba=${row.fcba}, afdeling=${row.afdeling}, driver=${row.kode_karyawan_driver}, kendaraan=${row.kode_kendaraan}")

        // Mapping "ringkasan" lokal -> request server.
        val req = PengangkutanCreateRequest(
            nopengangkutan = row.nopengangkutan ?: "",
            nospb = row.nospb ?: "",
            nodokumen = row.nodokumen ?: "",
            tanggal = normalizedTanggal,
            kode_karyawan_kerani = row.kode_karyawan_kerani ?: "",
            kode_karyawan_driver = row.kode_karyawan_driver ?: "",
            tkbm1 = row.tkbm1 ?: "",
            tkbm2 = row.tkbm2,
            tkbm3 = row.tkbm3,
            tkbm4 = row.tkbm4,
            tkbm5 = row.tkbm5,
            type_pengangkutan = row.type_pengangkutan ?: 1,
            kode_kendaraan = row.kode_kendaraan ?: "",
            afdeling = row.afdeling,
            fcba = row.fcba,
            pabrik_tujuan = row.pabrik_tujuan ?: "",
            totaljanjang = row.totaljanjang?.toDoubleOrNull() ?: 0.0,
            output = row.output?.toDoubleOrNull() ?: 0.0,
            janjangnormal = row.janjangnormal?.toDoubleOrNull() ?: 0.0,
            brondolan = row.brondolan?.toDoubleOrNull(),
            mentah = row.mentah?.toDoubleOrNull(),
            abnormal = row.abnormal?.toDoubleOrNull(),
            busuk_parteno50 = row.busuk_parteno50?.toDoubleOrNull(),
            etd = row.etd,
            tph = row.tph,
            fieldcode = row.fieldcode,
            fcba_destination = row.fcba_destination,
            afdeling_destination = row.afdeling_destination,
            fieldcodedestination = row.fieldcodedestination
        )

        // Any exception from the call is captured instead of thrown, so one failing row does not
        // stop the remaining rows from uploading.
        val callResult = runCatching {
            api.createPengangkutan(req)
        }

        val resp = callResult.getOrNull()
        val throwable = callResult.exceptionOrNull()

        // ok is null when the call threw, and false when the server answered without success or
        // without data.
        val ok = resp?.let { it.success && it.data != null }

        if (ok == true) {
            // The non-null assertion holds because ok is true only when data is non-null.
            val merged = PengangkutanLocalStore.mergeUploaded(row, resp.data!!)
            listLocal[idx] = PengangkutanLocalStore.enrichNames(context, merged)
            changed = true
            Log.d("SYNC_DEBUG", "Upload pengangkutan sukses untuk nopengangkutan: ${row.nopengangkutan}, ID remote: ${resp.data.id}")
        } else {
            // A received response body wins first, then an HTTP error, e.g. status 404 with a
            // blank error body gives "HTTP 404", then any other exception message.
            val reason = when {
                resp != null -> resp.message ?: "Server returned success = false"
                throwable is HttpException -> {
                    // Reading the error body can itself fail; that failure is treated as having no
                    // detail.
                    val detail = runCatching { throwable.response()?.errorBody()?.string() }.getOrNull()?.trim()
                    if (detail.isNullOrBlank()) "HTTP ${throwable.code()}" else "HTTP ${throwable.code()}: $detail"
                }
                throwable != null -> throwable.message ?: throwable.toString()
                else -> "Unknown error"
            }

            Log.e(
                "SYNC_DEBUG",
                "Gagal upload pengangkutan ${row.nopengangkutan ?: row.nodokumen ?: "data"}: $reason",
                throwable
            )
        }
    }

    // If every upload failed, the stored list is left untouched.
    if (changed) PengangkutanLocalStore.saveLocal(context, listLocal)
}
