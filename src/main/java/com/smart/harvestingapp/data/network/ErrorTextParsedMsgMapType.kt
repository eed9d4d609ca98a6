/*
 * Lets Gson parse a single JSON object into a Map<String, Any?>.
 */
package com.smart.harvestingapp.data.network

import com.google.gson.reflect.TypeToken

class ErrorTextParsedMsgMapType : TypeToken<Map<String, Any?>>()
