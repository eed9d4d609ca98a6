/*
 * Carries five nullable strings, so any may be absent without failing construction.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

data class BusinessUnitDto(
    val fccode: String?,
    val fcname: String?,
    val fccompanyname: String?,
    val fccompanycode: String?,
    val fctype: String?
)
