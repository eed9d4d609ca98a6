/*
 * Captures the list-of-SectionItemSpb type so Gson can deserialize it despite erasure.
 */
package com.smart.harvestingapp.ui.pengangkutan

import com.google.gson.reflect.TypeToken

class SectionItemTypeToken : TypeToken<List<SectionItemSpb>>()
