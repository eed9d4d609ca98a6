/*
 * Captures List<SectionItemPeng> at runtime so Gson can deserialize cached section lists.
 */
package com.smart.harvestingapp.ui.pengangkutan

class PengangkutanSectionCacheType : com.google.gson.reflect.TypeToken<List<SectionItemPeng>>()
