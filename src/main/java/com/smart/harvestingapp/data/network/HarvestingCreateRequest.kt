/*
 * Carries the fields for creating one harvesting record and is serialized to JSON by Gson. Keys
 * match the property names. The document, employee, location and output fields must be given,
 * while the fruit-grade counts default to zero and alasbrondol defaults to "N".
 */
package com.smart.harvestingapp.data.network

import com.google.gson.annotations.SerializedName

/**
 * When Gson reads JSON, parteno50plus can also come from the keys p50 or parteno_50_plus. When
 * Gson writes JSON, it always uses parteno50plus.
 */
data class HarvestingCreateRequest(
    val nodokumen: String,
    val tanggal: String,
    val kode_karyawan: String,
    val noancak: String,
    val tph: String,
    val fieldcode: String,
    val afdeling: String,
    val fcba: String,
    val output: Int,
    val mentah: Int = 0,
    val overripe: Int = 0,
    val busuk: Int = 0,
    val busuk2: Int = 0,
    val buahkecil: Int = 0,
    val parteno: Int = 0,
    @SerializedName(value = "parteno50plus", alternate = ["p50", "parteno_50_plus"])
    val parteno50plus: Int = 0,
    val brondol: Int = 0,
    val tangkaipanjang: Int = 0,
    val alasbrondol: String = "N",
    val kemandoran: String? = null,
    val location: String? = null,
    val id_device: String? = null,
    val card_id: String? = null,
    val fcba_destination: String? = null,
    val afdeling_destination: String? = null,
    val output_ai: Int? = null,


    )
