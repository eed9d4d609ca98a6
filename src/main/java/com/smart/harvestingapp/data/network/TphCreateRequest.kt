/*
 * Request body that Gson serializes when creating a TPH record, using each property name as the
 * JSON key.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.annotations.SerializedName

/**
 * Area is sent under the key "ha", the same key TphDto reads into luas.
 */
data class TphCreateRequest(
    val notph: String?,
    val fieldcode: String?,
    val ancakno: String?,
    val fcba: String?,
    val afdeling: String?,
    val typetph: String?,
    @SerializedName("ha") val ha: Double?,
    val tahuntanam: String?,
    val bjr: Double?,
    val location: String?,
    val status: String?
)
