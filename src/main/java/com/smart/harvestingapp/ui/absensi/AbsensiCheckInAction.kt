package com.smart.harvestingapp.ui.absensi

/**
 * Exceptions from onCheckIn propagate unchanged, since this wrapper catches nothing.
 */
private suspend fun runCheckInAction(onCheckIn: suspend () -> Unit) {
    onCheckIn()
}
