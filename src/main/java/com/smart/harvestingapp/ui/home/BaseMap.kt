package com.smart.harvestingapp.ui.home

/**
 * Private to this file; BaseMapLocal declares the same three values separately.
 */
private enum class BaseMap {
    NONE,
    OSM,
    SATELLITE
}
