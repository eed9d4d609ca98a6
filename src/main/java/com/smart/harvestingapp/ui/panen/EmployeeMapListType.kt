/*
 * Gives Gson the full List<Map<String, Any?>> type, which generic erasure would otherwise lose.
 */
package com.smart.harvestingapp.ui.panen

import com.google.gson.reflect.TypeToken

class EmployeeMapListType : TypeToken<List<Map<String, Any?>>>()
