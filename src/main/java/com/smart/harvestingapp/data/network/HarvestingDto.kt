package com.smart.harvestingapp.data.network

import com.google.gson.annotations.SerializedName

/**
 * Network DTO representing the backend response for harvesting records
 */
data class HarvestingDto(
    val id: Long?,
    val nodokumen: String?,
    val tanggal: String?,
    val kode_karyawan: String?,
    val nama_karyawan: String?,
    val nama_karyawan_kerani: String? = null,
    val kode_karyawan_kerani: String? = null,
    val fcba: String?,
    val afdeling: String?,
    val tph: String?,
    val fieldcode: String?,
    val output: String?,
    val brondol: String?,
    val status_harvesting: String?,
    val noancak: String? = null,
    val mentah: String? = null,
    val overripe: String? = null,
    val busuk: String? = null,
    val busuk2: String? = null,
    val buahkecil: String? = null,
    val parteno: String? = null,
    @SerializedName(value = "parteno50plus", alternate = ["p50", "parteno_50_plus"])
    val parteno50plus: String? = null,
    val tangkaipanjang: String? = null,
    val alasbrondol: String? = null,
    val kemandoran: String? = null,
    val location: String? = null,
    val id_device: String? = null,
    val card_id: String? = null,
    val local_image_path: String? = null,
    val images: String? = null,
    val status_tph: String? = null,
    val no_spb: String? = null,
    val created_by: String? = null,
    val fcba_destination: String? = null,
    val afdeling_destination: String? = null,
    val output_ai: String? = null,
    val status_upper: String? = null,
    val no_pengangkutan: String? = null
)
