/*
 * Row with id, nik and nama, plus separate local and server boolean flags.
 */
package com.smart.harvestingapp.ui.absensi

internal data class CekAbsensiRow(
    val id: String,
    val nik: String,
    val nama: String,
    val local: Boolean,
    val server: Boolean
)
