/*
 * Holds a fetch's success flag, its harvesting list and the parameter map it used.
 */
package com.smart.harvestingapp.ui.panen

import com.smart.harvestingapp.data.network.HarvestingDto

internal data class PanenFetchResult(
    val ok: Boolean,
    val list: List<HarvestingDto>,
    val usedParams: Map<String, String>
)
