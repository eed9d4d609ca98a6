package com.smart.harvestingapp.ui.panen

import com.google.gson.reflect.TypeToken

// Captures the generic type of the cached attendance list for Gson deserialization
internal class LocalAttendanceListTypeToken : TypeToken<List<Map<String, Any?>>>()
