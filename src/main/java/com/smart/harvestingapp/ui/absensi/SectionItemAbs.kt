package com.smart.harvestingapp.ui.absensi

/**
 * Private to this file; fcba may be null, unlike in SectionItem.
 */
private data class SectionItemAbs(
    val fcCode: String,
    val fcName: String,
    val fcba: String?
)
