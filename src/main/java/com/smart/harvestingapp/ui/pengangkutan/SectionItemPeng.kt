/*
 * Immutable holder of a code, a name and a nullable fcba string, compared by value.
 */
package com.smart.harvestingapp.ui.pengangkutan

data class SectionItemPeng(
    val fcCode: String,
    val fcName: String,
    val fcba: String?
)
