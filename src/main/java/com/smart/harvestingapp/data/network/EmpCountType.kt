/*
 * Preserves the generic List<Map<String, Any?>> type so Gson can deserialize it.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class EmpCountType : TypeToken<List<Map<String, Any?>>>()
