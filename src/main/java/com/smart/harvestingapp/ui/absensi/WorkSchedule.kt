/*
 * Start and end are plain, unparsed strings; note may be null.
 */
package com.smart.harvestingapp.ui.absensi

data class WorkSchedule(
    val start: String,
    val end: String,
    val note: String?
)
