/*
 * Snapshot of the login screen: whether sign-in is running, and any error message.
 */
package com.smart.harvestingapp.ui.login

data class LoginUiState(
    val isLoading: Boolean = false,
    val error: String? = null
)
