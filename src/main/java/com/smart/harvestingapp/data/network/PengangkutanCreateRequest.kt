/*
 * Holds the values for one create request as an immutable data class, which supplies equality,
 * hashing, toString and copy over all listed properties.
 */
package com.smart.harvestingapp.data.network

/**
 * Non-null properties have no default and must be passed when constructing; each nullable property
 * defaults to null and may be omitted, so tkbm1 is required while tkbm2 to tkbm5 are optional.
 */
data class PengangkutanCreateRequest(
    val nopengangkutan: String,
    val nospb: String,
    val nodokumen: String,
    val tanggal: String,

    val kode_karyawan_kerani: String,
    val kode_karyawan_driver: String,
    val tkbm1: String,
    val tkbm2: String? = null,
    val tkbm3: String? = null,
    val tkbm4: String? = null,
    val tkbm5: String? = null,

    val type_pengangkutan: Int,
    val kode_kendaraan: String,
    val afdeling: String? = null,
    val fcba: String? = null,
    val pabrik_tujuan: String,

    val totaljanjang: Double,
    val output: Double,
    val janjangnormal: Double,
    val brondolan: Double? = null,
    val mentah: Double? = null,
    val abnormal: Double? = null,
    val busuk_parteno50: Double? = null,

    val etd: String? = null,
    val eta: String? = null,
    val card_id: String? = null,
    val tph: String? = null,
    val fieldcode: String? = null,

    val fcba_destination: String? = null,
    val afdeling_destination: String? = null,
    val section_destination: String? = null,
    val fieldcodedestination: String? = null
)
