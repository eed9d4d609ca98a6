/*
 * Gson TypeToken subclass that keeps the List<VehicleDto> element type available for deserializing
 * JSON arrays.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import com.google.gson.reflect.TypeToken

class VehicleListTypeToken : TypeToken<List<VehicleDto>>()
