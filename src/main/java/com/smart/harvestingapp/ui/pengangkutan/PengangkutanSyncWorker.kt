/*
 * Runs the background sync for the transport data. It reads the token and profile values from
 * SessionStore and builds the API service. Then it either pushes only the locally pending records,
 * or pulls today's and yesterday's data through PengangkutanLocalStore. Afterwards it reloads the
 * local list and asks WorkManager to retry while any record is still pending or if anything threw.
 * Otherwise it reports success.
 */
package com.smart.harvestingapp.ui.pengangkutan

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.util.normalizeSyncLevel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Sync Pengangkutan untuk background (WorkManager).
 *
 * Tujuan:
 * - Role Satpam (req kosong): sync pending LOCAL saja.
 * - Role lain: tarik data tanggal hari ini + kemarin, lalu upsert lokal.
 * - Masih ada pending lokal atau terjadi error: retry.
 */
class PengangkutanSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val session = SessionStore(applicationContext)

        // Token kosong: tidak ada yang disinkronkan.
        val token = session.getTokenBlocking()?.trim().orEmpty()
        // A missing token ends with success rather than retry, so the job does not repeat until it
        // is enqueued again.
        if (token.isBlank()) return Result.success()

        val api = ApiClient.createApiService(session)

        return try {
            val req = session.fcbaFlow.first()?.trim().orEmpty()
            val afd = session.afdelingFlow.first()?.trim().orEmpty()

            val idKry = session.idkaryawanFlow.first()?.trim().orEmpty()
            val raLevel = session.levelFlow.first()?.trim().orEmpty()
            val role = normalizeSyncLevel(raLevel)
            // Roles are compared case-insensitively after normalizeSyncLevel. These roles fetch
            // even when req is blank, and they pass an empty employee id, while other roles filter
            // the fetch by idKry.
            val isModuler = role.equals("AST", true) ||
                role.equals("MD1", true) ||
                role.equals("MGR", true) ||
                role.equals("KSI", true) ||
                role.equals("ADM", true) ||
                role.equals("KRT", true) ||
                role.equals("MDP", true)

            // Role Satpam: jangan fetch, cukup kirim pending lokal
            if (req.isBlank() && !isModuler) {
                PengangkutanLocalStore.syncPendingLocal(applicationContext, session, api)
            } else {
                // Tarik data hari ini + kemarin
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val todayStr = sdf.format(Date())
                // Yesterday is the current time minus 24 hours, formatted like today as
                // yyyy-MM-dd.
                val yesterdayStr = sdf.format(Date(System.currentTimeMillis() - 24L * 60L * 60L * 1000L))

                PengangkutanLocalStore.performFullSync(
                    applicationContext, session, api, todayStr, req, afd, if (isModuler) "" else idKry
                )
                // Today is synced first, so an exception there goes to the catch block and skips
                // this call.
                PengangkutanLocalStore.performFullSync(
                    applicationContext, session, api, yesterdayStr, req, afd, if (isModuler) "" else idKry
                )
            }

            val after = PengangkutanLocalStore.loadLocal(applicationContext)
            // Pending status is checked after the sync, so records that did not upload cause a
            // retry.
            val stillPending = after.any { PengangkutanLocalStore.isLocalPending(it) }

            if (stillPending) Result.retry() else Result.success()
        } catch (_: Throwable) {
            // Every Throwable, including network failures, becomes a retry instead of a failure.
            Result.retry()
        }
    }
}
