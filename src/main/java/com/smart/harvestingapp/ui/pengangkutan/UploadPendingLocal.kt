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
    val level = session.levelFlow.first()
    if (isUploadSyncExcludedLevel(level)) return

    val listLocal = PengangkutanLocalStore.loadLocal(context).toMutableList()
    // Positions are collected first so each uploaded row is replaced in place.
    val pendingIndexes = listLocal
        .indices
        .filter { PengangkutanLocalStore.isLocalPending(listLocal[it]) }

    if (pendingIndexes.isEmpty()) return

    var changed = false

    pendingIndexes.forEach { idx ->
        val l = listLocal[idx]
        
        // Debug: log data sebelum kirim
        val normalizedTanggal = PengangkutanLocalStore.normalizeTanggalYmd(l.tanggal, "")
        Log.d("SYNC_DEBUG", "Mengirim pengangkutan ke server: nopengangkutan=${l.nopengangkutan}, nospb=${l.nospb}, nodokumen=${l.nodokumen}, tanggal=$normalizedTanggal, fcba=${l.fcba}, afdeling=${l.afdeling}, driver=${l.kode_karyawan_driver}, kendaraan=${l.kode_kendaraan}")

        // Mapping "ringkasan" lokal -> request server.
        val req = PengangkutanCreateRequest(
            nopengangkutan = l.nopengangkutan ?: "",
            nospb = l.nospb ?: "",
            nodokumen = l.nodokumen ?: "",
            tanggal = normalizedTanggal,
            kode_karyawan_kerani = l.kode_karyawan_kerani ?: "",
            kode_karyawan_driver = l.kode_karyawan_driver ?: "",
            tkbm1 = l.tkbm1 ?: "",
            tkbm2 = l.tkbm2,
            tkbm3 = l.tkbm3,
            tkbm4 = l.tkbm4,
            tkbm5 = l.tkbm5,
            type_pengangkutan = l.type_pengangkutan ?: 1,
            kode_kendaraan = l.kode_kendaraan ?: "",
            afdeling = l.afdeling,
            fcba = l.fcba,
            pabrik_tujuan = l.pabrik_tujuan ?: "",
            totaljanjang = l.totaljanjang?.toDoubleOrNull() ?: 0.0,
            output = l.output?.toDoubleOrNull() ?: 0.0,
            janjangnormal = l.janjangnormal?.toDoubleOrNull() ?: 0.0,
            brondolan = l.brondolan?.toDoubleOrNull(),
            mentah = l.mentah?.toDoubleOrNull(),
            abnormal = l.abnormal?.toDoubleOrNull(),
            busuk_parteno50 = l.busuk_parteno50?.toDoubleOrNull(),
            etd = l.etd,
            tph = l.tph,
            fieldcode = l.fieldcode,
            fcba_destination = l.fcba_destination,
            afdeling_destination = l.afdeling_destination,
            fieldcodedestination = l.fieldcodedestination
        )

        // Any failure is caught per row, so one rejected row does not stop the rest; it stays
        // pending for the next run.
        val callResult = runCatching {
            api.createPengangkutan(req)
        }

        val resp = callResult.getOrNull()
        val throwable = callResult.exceptionOrNull()

        // Null when the call threw, false when the server answered without success or without
        // data; only true counts as uploaded.
        val ok = resp?.let { it.success && it.data != null }

        if (ok == true) {
            val merged = PengangkutanLocalStore.mergeUploaded(l, resp.data!!)
            listLocal[idx] = PengangkutanLocalStore.enrichNames(context, merged)
            changed = true
            Log.d("SYNC_DEBUG", "Upload pengangkutan sukses untuk nopengangkutan: ${l.nopengangkutan}, ID remote: ${resp.data.id}")
        } else {
            // A server reply is reported before any exception.
            val reason = when {
                resp != null -> resp.message ?: "Server returned success = false"
                throwable is HttpException -> {
                    // Reading the error body can itself fail, so the reason then falls back to the
                    // status code alone, e.g. "HTTP 422".
                    val detail = runCatching { throwable.response()?.errorBody()?.string() }.getOrNull()?.trim()
                    if (detail.isNullOrBlank()) "HTTP ${throwable.code()}" else "HTTP ${throwable.code()}: $detail"
                }
                throwable != null -> throwable.message ?: throwable.toString()
                else -> "Unknown error"
            }

            Log.e(
                "SYNC_DEBUG",
                "Gagal upload pengangkutan ${l.nopengangkutan ?: l.nodokumen ?: "data"}: $reason",
                throwable
            )
        }
    }

    // The list is written back only when at least one row succeeded; failed rows are kept
    // unchanged in memory and on disk.
    if (changed) PengangkutanLocalStore.saveLocal(context, listLocal)
}
