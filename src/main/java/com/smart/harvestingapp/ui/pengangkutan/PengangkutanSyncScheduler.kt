/*
 * Schedules PengangkutanSyncWorker with WorkManager as unique work under two fixed names, one
 * periodic and one delayed one-time. Both require a network connection, and cancelAll stops both
 * by those names.
 */
package com.smart.harvestingapp.ui.pengangkutan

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

object PengangkutanSyncScheduler {
    private const val ONE_TIME_WORK_NAME = "pengangkutan_sync_one_time"
    private const val PERIODIC_WORK_NAME = "pengangkutan_sync_periodic"

    /**
     * KEEP leaves an already scheduled periodic job untouched, so repeated calls do not reset its
     * 15-minute cycle.
     */
    fun ensurePeriodic(context: Context) {
        val appContext = context.applicationContext
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val request = PeriodicWorkRequest.Builder(PengangkutanSyncWorker::class.java, 15L, TimeUnit.MINUTES)
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * REPLACE cancels a pending one-time request, so calls made within the 5-second delay collapse
     * into one run. Retries requested by the worker back off exponentially from 30 seconds.
     */
    fun enqueueOneTime(context: Context) {
        val appContext = context.applicationContext
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        val request = OneTimeWorkRequest.Builder(PengangkutanSyncWorker::class.java)
            .setConstraints(constraints)
            .setInitialDelay(5, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(appContext).enqueueUniqueWork(ONE_TIME_WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancelAll(context: Context) {
        val appContext = context.applicationContext
        val wm = WorkManager.getInstance(appContext)
        wm.cancelUniqueWork(ONE_TIME_WORK_NAME)
        wm.cancelUniqueWork(PERIODIC_WORK_NAME)
    }
}
