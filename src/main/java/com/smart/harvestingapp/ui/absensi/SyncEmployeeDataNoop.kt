package com.smart.harvestingapp.ui.absensi

/** Callback for the employee sync that does nothing. */
suspend fun syncEmployeeDataNoop(title: String, msg: String) { }
