/*
 * Groups three strings as a data class; it is private, so no other file can use it.
 */
package com.smart.harvestingapp.ui.panen

private data class BusinessUnitItem(
    val fcCode: String,
    val fcName: String,
    val fcType: String
)
