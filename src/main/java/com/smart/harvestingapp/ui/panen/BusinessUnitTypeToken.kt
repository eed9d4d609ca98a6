/*
 * Gson type token describing a JSON list of string-keyed maps, used when parsing.
 */
package com.smart.harvestingapp.ui.panen

import com.google.gson.reflect.TypeToken

class BusinessUnitTypeToken : TypeToken<List<Map<String, Any>>>()
