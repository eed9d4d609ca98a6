/*
 * Section code, name and fcba; fcba is non-null here but nullable in SectionItemAbs.
 */
package com.smart.harvestingapp.ui.absensi

data class SectionItem(
    val fcCode: String,
    val fcName: String,
    val fcba: String
)
