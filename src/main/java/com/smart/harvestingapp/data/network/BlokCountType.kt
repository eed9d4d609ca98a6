/*
 * Subclassing TypeToken keeps the erased List<Map<String, Any?>> type available to Gson.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class BlokCountType : TypeToken<List<Map<String, Any?>>>()
