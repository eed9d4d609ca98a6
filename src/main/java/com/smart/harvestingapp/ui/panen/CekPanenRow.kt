/*
 * Holds five text fields for one row plus two independent flags, local and server.
 */
package com.smart.harvestingapp.ui.panen

data class CekPanenRow(
    val id: String,
    val nodokumen: String,
    val nik: String,
    val nama: String,
    val tph: String,
    val local: Boolean,
    val server: Boolean
)
