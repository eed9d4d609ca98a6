/*
 * Subclassing TypeToken keeps the List<SectionItemAbs> element type, which Gson needs to
 * deserialize the list.
 */
package com.smart.harvestingapp.ui.absensi

import com.google.gson.reflect.TypeToken

internal class SectionCacheType : TypeToken<List<SectionItemAbs>>()
