/*
 * A plain value pair of a nik and a name.
 */
package com.smart.harvestingapp.ui.pengangkutan.components

data class TkbmData(
    val nik: String,
    val name: String
)
