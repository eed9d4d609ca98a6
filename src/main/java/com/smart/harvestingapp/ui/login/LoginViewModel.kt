/*
 * Runs sign-in through AuthRepository and publishes progress and errors as a read-only
 * LoginUiState flow. The callback receives the user only when the login succeeds.
 */
package com.smart.harvestingapp.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.smart.harvestingapp.data.network.UserDto
import com.smart.harvestingapp.data.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    private val repo: AuthRepository
) : ViewModel() {

    private val _ui = MutableStateFlow(LoginUiState())
    val ui: StateFlow<LoginUiState> = _ui.asStateFlow()

    fun signIn(username: String, password: String, onSuccess: (UserDto) -> Unit) {
        // Blank input fails at once, with no coroutine or repository call, and replaces any
        // earlier error.
        if (username.isBlank() || password.isBlank()) {
            _ui.value = LoginUiState(isLoading = false, error = "User ID dan Password wajib diisi")
            return
        }
        viewModelScope.launch {
            _ui.value = LoginUiState(isLoading = true)
            val result = repo.login(username.trim(), password)
            // Loading is cleared in every case. The error is null on success; otherwise it is the
            // exception's message, which can itself be null.
            _ui.value = LoginUiState(isLoading = false, error = result.exceptionOrNull()?.message)
            result.getOrNull()?.let(onSuccess)
        }
    }
}
