package com.smart.harvestingapp.ui.panen

/**
 * fcba may be null, unlike the code and name.
 */
internal data class SectionItem(
    val fcCode: String,
    val fcName: String,
    val fcba: String?
)
