package com.smart.harvestingapp.data.network

import com.google.gson.annotations.SerializedName

// API contract (non-Room)
data class TphDto(
    val id: Long,
    val notph: String?,
    val fieldcode: String?,
    val ancakno: String?,
    val fcba: String?,
    val afdeling: String?,
    val location: String?,
    val typetph: String?,
    val status: String?,
    @SerializedName("ha") val luas: Double? = null,
    val bjr: Double? = null,
    val notes: String? = null,
    // tahun tanam dari server
    val tahuntanam: String? = null
)
