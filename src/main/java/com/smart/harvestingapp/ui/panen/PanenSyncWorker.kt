/*
 * Runs as a WorkManager background job that syncs harvest (panen) data for the signed-in user. It
 * reads the token and profile fields from SessionStore and derives kemandoran and gang parameters
 * from the user level. It then hands off to PanenLocalStore, either for a pending-only push or for
 * a full sync of today and yesterday. The job asks to be retried while any local entry is still
 * pending, or when anything throws.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.smart.harvestingapp.data.network.ApiClient
import com.smart.harvestingapp.data.session.SessionStore
import com.smart.harvestingapp.ui.absensi.buildKemandoranForApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

class PanenSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val sessionStore = SessionStore(applicationContext)
        val token = sessionStore.getTokenBlocking()?.trim().orEmpty()
        // With no token the job ends as success rather than retry, so WorkManager does not run it
        // again until it is enqueued anew.
        if (token.isBlank()) return Result.success()

        val api = ApiClient.createApiService(sessionStore)

        return try {
            val fcba = sessionStore.fcbaFlow.first()?.trim().orEmpty()
            val afdeling = sessionStore.afdelingFlow.first()?.trim().orEmpty()
            val level = sessionStore.levelFlow.first()?.trim().orEmpty()
            val gangcode = sessionStore.gangcodeFlow.first()?.trim().orEmpty()

            // For these four levels both kemandoran and gang go to the API as empty strings.
            val hideKemandoran = level.equals("MGR", ignoreCase = true) ||
                level.equals("KSI", ignoreCase = true) ||
                level.equals("ADM", ignoreCase = true) ||
                level.equals("KRT", ignoreCase = true)

            val kemForApi = if (hideKemandoran) {
                ""
            } else {
                // Falls back to the raw gangcode when the builder yields blank, e.g. "" with
                // gangcode "G1" gives "G1".
                buildKemandoranForApi(level, gangcode).ifBlank { gangcode }
            }
            val gangForApi = if (hideKemandoran) "" else gangcode
            val isKrp = level.equals("KRP", ignoreCase = true)

            // Without an FCBA only pending local entries are pushed, except for ADM users.
            if (fcba.isBlank() && !level.equals("ADM", ignoreCase = true)) {
                PanenLocalStore.syncPendingLocalPanen(applicationContext, sessionStore, api)
            } else {
                val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                // Both dates use the device time zone, and yesterday is taken as exactly 24 hours
                // before now.
                val dates = listOf(
                    fmt.format(Date()),
                    fmt.format(Date(System.currentTimeMillis() - 86_400_000L))
                )
                dates.forEach { date ->
                    PanenLocalStore.performFullSync(
                        applicationContext,
                        sessionStore,
                        api,
                        date,
                        fcba,
                        afdeling,
                        kemForApi,
                        gangForApi,
                        isKrp,
                        level
                    )
                }
            }

            // This check runs after either branch, so the retry decision rests on local pending
            // state rather than on whether the calls returned normally.
            val remain = PanenLocalStore.loadLocalPanen(applicationContext).any { PanenLocalStore.isLocalPanenPending(it) }
            if (remain) Result.retry() else Result.success()
        } catch (e: Throwable) {
            // Any failure, including one while reading the session flows, leads to a retry.
            Result.retry()
        }
    }
}
