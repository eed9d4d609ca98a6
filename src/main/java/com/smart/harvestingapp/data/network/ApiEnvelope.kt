/*
 * Generic response wrapper: a success flag, an optional message and optional typed data.
 */
package com.smart.harvestingapp.data.network

data class ApiEnvelope<T>(
    val success: Boolean,
    val message: String?,
    val data: T?
)
