/*
 * Lets Gson parse a JSON array directly into a list of TphDto objects.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class TphCountType : TypeToken<List<TphDto>>()
