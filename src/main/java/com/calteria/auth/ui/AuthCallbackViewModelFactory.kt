/*
 * Creates AuthCallbackViewModel instances for ViewModelProvider and passes the four constructor
 * values through unchanged.
 */
package com.calteria.auth.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.calteria.auth.repository.Repository

@Suppress("UNCHECKED_CAST")
internal class AuthCallbackViewModelFactory(
    private val repository: Repository,
    private val accessKey: String,
    private val codeVerifier: String,
    private val redirectUri: String
) : ViewModelProvider.NewInstanceFactory() {

    /**
     * Rejects any class that AuthCallbackViewModel cannot be assigned to, so the unchecked cast
     * below holds for every accepted type.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (!modelClass.isAssignableFrom(AuthCallbackViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }

        return AuthCallbackViewModel(repository, accessKey, codeVerifier, redirectUri) as T
    }
}
