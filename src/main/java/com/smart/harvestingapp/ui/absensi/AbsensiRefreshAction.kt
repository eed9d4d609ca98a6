package com.smart.harvestingapp.ui.absensi

/**
 * Exceptions thrown by onRefresh propagate to the caller; nothing is caught.
 */
private suspend fun runRefreshAction(onRefresh: suspend () -> Unit) = onRefresh()
