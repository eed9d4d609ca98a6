/*
 * Records the List<Map<String, Any?>> type so Gson can build it from JSON.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class MergeEmployeeCacheType : TypeToken<List<Map<String, Any?>>>()
