package com.smart.harvestingapp.ui.panen

/**
 * Visible only in this file; fcba may be null, unlike the code and name.
 */
private data class SectionItem(
    val fcCode: String,
    val fcName: String,
    val fcba: String?
)
