/*
 * Returns the Boolean from PanenLocalStore.prunePreviousMonthPanenIfNeeded unchanged, and
 * exceptions propagate to the caller.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

suspend fun prunePreviousMonthTask(context: Context): Boolean =
    PanenLocalStore.prunePreviousMonthPanenIfNeeded(context)
