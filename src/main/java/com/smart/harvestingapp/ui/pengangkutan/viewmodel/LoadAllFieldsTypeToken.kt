/*
 * Captures the generic type List<Map<String, Any>> as a Gson TypeToken for deserializing.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import com.google.gson.reflect.TypeToken

internal class LoadAllFieldsTypeToken : TypeToken<List<Map<String, Any>>>()
