/*
 * Schedules background runs of PanenSyncWorker through WorkManager under two unique work names: a
 * periodic job every 15 minutes, and a one-time job that starts 5 seconds after the latest
 * request. Both wait for a network connection. Because the work is unique by name, callers may
 * call ensurePeriodic or enqueueOneTime repeatedly without piling up runs. cancelAll stops both
 * jobs through the same names.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object PanenSyncScheduler {

    /**
     * These names tie the enqueue calls to cancelAll, so a name changed in one place but not the
     * other leaves work that can no longer be cancelled.
     */
    private const val ONE_TIME_WORK_NAME = "panen_sync_one_time"
    private const val PERIODIC_WORK_NAME = "panen_sync_periodic"

    fun ensurePeriodic(context: Context) {
        val appContext = context.applicationContext

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // 15 minutes is the shortest periodic interval WorkManager allows.
        val request = PeriodicWorkRequest.Builder(PanenSyncWorker::class.java, 15, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()

        // KEEP leaves an already scheduled periodic job as it is, so repeated calls don't reset
        // its timer.
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(
            PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Requests a single sync soon after local data changes, separate from the periodic schedule.
     */
    fun enqueueOneTime(context: Context) {
        val appContext = context.applicationContext

        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // If the worker asks for a retry, WorkManager waits 30 seconds first and doubles the wait
        // on each later retry: 30 s, 60 s, 120 s, and so on.
        val request = OneTimeWorkRequest.Builder(PanenSyncWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(5, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()

        // REPLACE drops a pending one-time sync, so rapid calls collapse into one run, 5 seconds
        // after the last.
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            ONE_TIME_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            request
        )
    }

    /**
     * Cancelling both names stops a pending one-time run as well as the periodic schedule; a later
     * ensurePeriodic call schedules the periodic job afresh.
     */
    fun cancelAll(context: Context) {
        val appContext = context.applicationContext
        val wm = WorkManager.getInstance(appContext)
        wm.cancelUniqueWork(ONE_TIME_WORK_NAME)
        wm.cancelUniqueWork(PERIODIC_WORK_NAME)
    }
}
