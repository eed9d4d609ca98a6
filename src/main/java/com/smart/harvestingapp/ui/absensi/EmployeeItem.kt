/*
 * Employee record where every field is a String and only photoRaw may be null.
 */
package com.smart.harvestingapp.ui.absensi

data class EmployeeItem(
    val nik: String,
    val nama: String,
    val fcba: String,
    val afdeling: String,
    val gangCode: String,
    val ancakDefault: String,
    val position: String,
    val activation: String,
    val photoRaw: String?
)
