/*
 * Gson type token for parsing a list of maps with nullable values.
 */
package com.smart.harvestingapp.ui.home

import com.google.gson.reflect.TypeToken

class BusinessUnitCacheType :
    TypeToken<List<Map<String, Any?>>>()
