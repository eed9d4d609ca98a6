/*
 * Holds one network record as a data class in which only id is non-null; type_pengangkutan is a
 * nullable Int, and every other value is a nullable String, so any parsing or checking is left to
 * the code that reads it.
 */
package com.smart.harvestingapp.data.network

/**
 * Properties with a null default, such as tkbm2 through nama_tkbm5, may be left out of constructor
 * calls, while the rest must be passed even when null. Generated equality and copy cover every
 * property.
 */
data class PengangkutanDto(
    val id: Long,
    val nopengangkutan: String?,
    val nospb: String?,
    val nodokumen: String?,
    val tanggal: String?,
    val kode_karyawan_kerani: String?,
    val nama_karyawan_kerani: String?,
    val kode_karyawan_driver: String?,
    val nama_karyawan_driver: String?,
    val tkbm1: String?,
    val nama_tkbm1: String?,
    val tkbm2: String? = null,
    val nama_tkbm2: String? = null,
    val tkbm3: String? = null,
    val nama_tkbm3: String? = null,
    val tkbm4: String? = null,
    val nama_tkbm4: String? = null,
    val tkbm5: String? = null,
    val nama_tkbm5: String? = null,
    val type_pengangkutan: Int?,
    val kode_kendaraan: String?,
    val nama_kendaraan: String?,
    val fcba: String?,
    val pabrik_tujuan: String?,
    val afdeling: String?,
    val totaljanjang: String?,
    val output: String?,
    val janjangnormal: String?,
    val brondolan: String? = null,
    val mentah: String? = null,
    val abnormal: String? = null,
    val busuk_parteno50: String? = null,
    val etd: String?,
    val eta: String? = null,
    val status_pengangkutan: String?,
    val flag: String?,
    val tph: String? = null,
    val fieldcode: String? = null,
    val fcba_destination: String? = null,
    val afdeling_destination: String? = null,
    val fieldcodedestination: String? = null,
    val no_pol: String? = null
)
