/*
 * Same shape as SectionItemPeng: code, name and nullable fcba, compared field by field.
 */
package com.smart.harvestingapp.ui.pengangkutan

data class SectionItemSpb(
    val fcCode: String,
    val fcName: String,
    val fcba: String?
)
