package com.smart.harvestingapp.ui.pengangkutan.viewmodel

import com.google.gson.reflect.TypeToken

/**
 * Type token for gson deserialization
 */
private class BusinessUnitsTypeToken : TypeToken<List<BusinessUnitDto>>()
