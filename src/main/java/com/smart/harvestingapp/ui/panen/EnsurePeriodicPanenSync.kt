/*
 * Forwards the context to PanenSyncScheduler.ensurePeriodic and does nothing else.
 */
package com.smart.harvestingapp.ui.panen

import android.content.Context

fun ensurePeriodicPanenSync(context: Context) {
    PanenSyncScheduler.ensurePeriodic(context)
}
