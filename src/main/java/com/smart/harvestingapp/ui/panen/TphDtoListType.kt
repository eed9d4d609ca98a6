/*
 * Gives Gson the full List<TphDto> type, which generic erasure would otherwise lose.
 */
package com.smart.harvestingapp.ui.panen

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto

class TphDtoListType : TypeToken<List<TphDto>>()
