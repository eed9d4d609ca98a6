/*
 * Supplies Gson with the List<Map<String, Any?>> type that erasure would otherwise hide.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class FieldCountType : TypeToken<List<Map<String, Any?>>>()
