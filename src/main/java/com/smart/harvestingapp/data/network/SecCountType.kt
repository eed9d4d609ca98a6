/*
 * Exposes List<Map<String, Any?>> to Gson despite generic type erasure at runtime.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class SecCountType : TypeToken<List<Map<String, Any?>>>()
