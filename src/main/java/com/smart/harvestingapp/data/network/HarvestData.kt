/*
 * Holds one harvest record parsed from JSON by Gson, and every property is nullable, so a key
 * missing from the payload simply leaves null.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.annotations.SerializedName

/**
 * Alternate names let differently spelled keys fill one property, so "nik" or "kode_karyawan" both
 * set kodeKaryawan; if several appear, the last one parsed wins, and serializing uses the first
 * name.
 */
data class HarvestData(
    val id: Int?,
    @SerializedName(value = "no_dokumen", alternate = ["nodokumen", "no_dok", "nodok"])
    val noDokumen: String?,
    val tanggal: String?,
    val kebun: String?,
    val afdeling: String?,
    val blok: String?,
    val tph: String?,
    @SerializedName(value = "t_jjg", alternate = ["totaljanjang", "t_janjang", "total_janjang"])
    val tJjg: Int?,
    @SerializedName(value = "jjg_panen", alternate = ["jjg_hasil_pnn", "jjg_hasil_panen"])
    val jjgPanen: Int?,
    @SerializedName("jjg_normal")
    val jjgNormal: Int?,
    val mentah: Int?,
    val abnormal: Int?,
    @SerializedName("busuk_parteno50")
    val busuk_parteno50: Int? = null,
    @SerializedName(value = "brodolan", alternate = ["brondol"])
    val brodolan: Int?,
    @SerializedName("nama_karyawan")
    val namaKaryawan: String?,
    @SerializedName(value = "kode_karyawan", alternate = ["nik"])
    val kodeKaryawan: String?,
    val noancak: String?,
    val location: String?
)
