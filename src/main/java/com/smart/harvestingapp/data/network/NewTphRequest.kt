package com.smart.harvestingapp.data.network

/**
 * One row of the batch create body (createTphData); ha goes out under the same key as TphDto's luas.
 */
data class NewTphRequest(
    val notph: String?,
    val fieldcode: String?,
    val ancakno: String?,
    val fcba: String?,
    val afdeling: String?,
    val location: String?,
    val typetph: String?,
    val status: String?,
    val ha: Double?,
    val bjr: Double?,
    val tahuntanam: String?,
    val perioddate: String?,
    val createdby: String?
)
