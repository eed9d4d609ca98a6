/*
 * Captures the List of TphDto generic type so Gson can deserialize arrays.
 */
package com.smart.harvestingapp.ui.home

import com.google.gson.reflect.TypeToken
import com.smart.harvestingapp.data.network.TphDto

class PetaTphTypeToken : TypeToken<List<TphDto>>()
