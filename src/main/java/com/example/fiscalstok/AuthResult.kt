package com.example.fiscalstok

/**
 * What AuthApi.login gives back: a signed-in user, or the message to show. networkError marks a
 * failure where no valid answer came back, so it says nothing of the credentials.
 */
sealed class AuthResult {
    data class Success(
        val token: String,
        val userJson: String,
        val role: String,
        val displayName: String,
    ) : AuthResult()

    data class Failure(val message: String, val networkError: Boolean = false) : AuthResult()
}
