package com.smart.harvestingapp.ui.absensi

import android.content.Context

/**
 * Returns exactly what the prune helper reports.
 */
private suspend fun kehadiranHasPruned(context: Context): Boolean = prunePreviousMonthAttendanceIfNeeded(context)
