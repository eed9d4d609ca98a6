/*
 * Captures the list-of-maps type at runtime so Gson can deserialize cached data.
 */
package com.smart.harvestingapp.ui.pengangkutan

class PengangkutanBusinessUnitCacheType : com.google.gson.reflect.TypeToken<List<Map<String, Any>>>()
