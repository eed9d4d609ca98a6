/*
 * Gson TypeToken subclass that keeps the List<TphDto> element type available for deserializing
 * JSON arrays.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto

class TphListTypeToken : TypeToken<List<TphDto>>()
