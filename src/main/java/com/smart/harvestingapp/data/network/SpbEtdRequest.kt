/*
 * Pairs an spbno value with an etd value, and both are required strings.
 */
package com.smart.harvestingapp.data.network

data class SpbEtdRequest(
    val spbno: String,
    val etd: String
)
