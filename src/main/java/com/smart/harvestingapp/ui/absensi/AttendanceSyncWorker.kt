package com.smart.harvestingapp.ui.absensi

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.session.SessionStore

// Uploads the pending and changed local attendance rows.
class AttendanceSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val session = SessionStore(applicationContext)
        if (session.getTokenBlocking().orEmpty().isBlank()) return Result.success()

        val api = ApiClient.createApiService(session)
        return try {
            syncPendingLocalAttendance(applicationContext, api) { true }
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
