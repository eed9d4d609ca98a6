/*
 * Keeps List<Map<String, Any?>> readable at runtime for Gson deserialization.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class JalanCountType : TypeToken<List<Map<String, Any?>>>()
