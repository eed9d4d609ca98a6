/*
 * Captures the list-of-string-keyed-maps type so Gson can deserialize it despite erasure.
 */
package com.smart.harvestingapp.ui.pengangkutan

import com.google.gson.reflect.TypeToken

class BusinessUnitCacheTypeToken :
    TypeToken<List<Map<String, Any>>>()
