/*
 * Runs one sync of locally pending TPH records against the API, authenticated by the stored
 * session token.
 */
package com.smart.harvestingapp.ui.tph

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.session.SessionStore

class TphSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val session = SessionStore(applicationContext)
        val token = session.getTokenBlocking().orEmpty().trim()
        // With no token there is nothing to sync as; success ends the run instead of retrying.
        if (token.isBlank()) return Result.success()

        val api = ApiClient.createApiService(session)

        // A false result or any thrown exception asks WorkManager to retry under the request's
        // backoff policy.
        return try {
            val ok = TphLocalStore.syncPendingLocalTphs(
                applicationContext,
                api
            )

            if (ok) Result.success() else Result.retry()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
