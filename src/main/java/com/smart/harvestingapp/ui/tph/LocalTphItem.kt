/*
 * Holds one locally stored TPH record together with its sync status, server id and error message.
 */
package com.smart.harvestingapp.ui.tph

/**
 * Defaults apply only when a caller omits the argument: ha becomes 0.0 and status "Y", yet both
 * still accept an explicit null.
 */
data class LocalTphItem(
    val localId: Long,

    val notph: String,
    val fieldcode: String,
    val afdeling: String,
    val ancakno: String,
    val tahuntanam: String,
    val ha: Double? = 0.0,

    val bjr: Double,
    val typetph: String,

    val fcba: String,
    val location: String,
    val status : String? = "Y",

    // SYNC FIELDS
    val syncStatus: String,
    val serverId: Long? = null,
    val errorMessage: String? = null
)
