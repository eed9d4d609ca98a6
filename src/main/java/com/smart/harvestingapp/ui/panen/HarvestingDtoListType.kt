/*
 * Gives Gson the full List<HarvestingDto> type, which generic erasure would otherwise lose.
 */
package com.smart.harvestingapp.ui.panen

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.HarvestingDto

class HarvestingDtoListType : TypeToken<List<HarvestingDto>>()
