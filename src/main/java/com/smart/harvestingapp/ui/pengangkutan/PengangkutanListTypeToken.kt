/*
 * Gives Gson the full generic type for deserializing a list of PengangkutanDto.
 */
package com.smart.harvestingapp.ui.pengangkutan

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.PengangkutanDto

internal class PengangkutanListTypeToken : TypeToken<List<PengangkutanDto>>()
