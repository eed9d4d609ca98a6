package com.smart.harvestingapp.ui.pengangkutan.viewmodel

/**
 * Recap of a transport before (or after) submit: its planned number, item count, block x planting
 * year groups and total unripe bunches.
 */
data class PreSubmitSummary(
    val plannedNo: String,
    val countItem: Int,
    val groups: List<PreSubmitGroupAggregate>,
    val grandMentah: Int
) {
    val noPengangkutan: String get() = plannedNo
}
