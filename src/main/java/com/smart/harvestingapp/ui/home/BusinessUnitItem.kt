/*
 * Holds three strings, fcCode, fcName and fcType, and is visible only in this file.
 */
package com.smart.harvestingapp.ui.home

private data class BusinessUnitItem(val fcCode: String, val fcName: String, val fcType: String)
