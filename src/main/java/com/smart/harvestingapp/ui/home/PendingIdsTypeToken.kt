/*
 * Carries the List<Long> type that Gson needs to parse the pending-sync id file.
 */
package com.smart.harvestingapp.ui.home

import com.google.gson.reflect.TypeToken

internal class PendingIdsTypeToken : TypeToken<List<Long>>()
