/*
 * Supplies ViewModelProvider with LoginViewModel instances that carry the given AuthRepository.
 */
package com.smart.harvestingapp.ui.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.smart.harvestingapp.data.repository.AuthRepository

class LoginViewModelFactory(private val repo: AuthRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only classes that LoginViewModel can be assigned to are accepted, so the unchecked cast
        // holds; any other class throws IllegalArgumentException.
        return if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            LoginViewModel(repo) as T
        } else throw IllegalArgumentException("Unknown ViewModel class")
    }
}
