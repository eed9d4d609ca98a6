package com.smart.harvestingapp.ui.home

/**
 * Base map choice of the Cek Doket screen; BaseMapLocal declares the same three values separately.
 */
internal enum class BaseMap {
    NONE,
    OSM,
    SATELLITE
}
