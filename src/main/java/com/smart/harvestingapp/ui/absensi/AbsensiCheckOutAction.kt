package com.smart.harvestingapp.ui.absensi

/**
 * Failures inside onCheckOut propagate to the caller, since nothing is caught here.
 */
private suspend fun runCheckOutAction(onCheckOut: suspend () -> Unit) {
    onCheckOut()
}
