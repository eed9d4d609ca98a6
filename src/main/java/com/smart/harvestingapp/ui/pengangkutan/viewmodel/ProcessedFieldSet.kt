/*
 * Plain holder of five strings and a bjr double, compared by identity rather than by value.
 */
package com.smart.harvestingapp.ui.pengangkutan.viewmodel

class ProcessedFieldSet( val block: String,  val fcba: String, val afdRaw: String, val afd: String, val py: String, val bjr: Double)
