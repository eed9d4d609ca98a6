package com.smart.harvestingapp.ui.panen

import com.google.gson.reflect.TypeToken

// Captures the generic type of the cached section list for Gson deserialization
internal class SectionItemListTypeToken : TypeToken<List<SectionItem>>()
