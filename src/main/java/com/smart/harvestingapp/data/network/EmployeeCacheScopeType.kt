/*
 * Hands Gson a reified List<Map<String, Any?>> type, with each map holding one JSON object.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class EmployeeCacheScopeType : TypeToken<List<Map<String, Any?>>>()
