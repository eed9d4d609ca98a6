package com.smart.harvestingapp.ui.absensi

/** Callback for the employee sync that does nothing. */
suspend fun syncEmployeeDataNoop(_s: String, _r: String) { }
