package com.smart.harvestingapp.ui.absensi

import com.google.gson.annotations.SerializedName

/**
 * fcba may be null, unlike in SectionItem. Read from sync_cache/section_db.json (keys fccode, fcname).
 */
internal data class SectionItemAbs(
    @SerializedName("fccode", alternate = ["fcCode", "FCCODE"]) val fcCode: String,
    @SerializedName("fcname", alternate = ["fcName", "FCNAME"]) val fcName: String,
    val fcba: String?
)
