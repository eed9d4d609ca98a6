/*
 * Gives Gson the full List<Map<String, Any?>> type so it can parse a JSON array of objects.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class BusinessUnitCacheType : TypeToken<List<Map<String, Any?>>>()
