/*
 * Request body that Gson serializes to update a TPH record: the create fields plus updated_by.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, and updated_by keeps its underscore so its JSON key matches without an
 * annotation.
 */
data class TphUpdateRequest(
    val notph: String?,
    val fieldcode: String?,
    val ancakno: String?,
    val fcba: String?,
    val afdeling: String?,
    val typetph: String?,
    @SerializedName("ha") val ha: Double?,
    val tahuntanam: String?,
    val bjr: Double?,
    val status: String?,
    val updated_by: String?, // nullable
    val location: String?
)
