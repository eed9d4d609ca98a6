/*
 * Gson TypeToken subclass that keeps the List<Map<String, Any>> type for deserialization despite
 * erasure.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import com.google.gson.reflect.TypeToken

class ScopeListTypeToken : TypeToken<List<Map<String, Any>>>()
