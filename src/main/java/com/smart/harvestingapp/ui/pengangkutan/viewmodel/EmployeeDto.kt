/*
 * Carries seven nullable strings; sectionname, gangcode and noancak default to null, so callers
 * may pass only the first four.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

data class EmployeeDto(
    val fccode: String?,
    val fcname: String?,
    val fcba: String?,
    val fctype: String?,
    val sectionname: String? = null,
    val gangcode: String? = null,
    val noancak: String? = null
)
