/*
 * Only the list itself is typed, so Gson chooses each element's runtime representation from the
 * JSON.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class VehCountType : TypeToken<List<Any?>>()
