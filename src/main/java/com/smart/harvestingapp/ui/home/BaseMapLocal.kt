/*
 * Declares three base map choices that are visible only inside this file.
 */
package com.smart.harvestingapp.ui.home

private enum class BaseMapLocal { NONE, OSM, SATELLITE }
