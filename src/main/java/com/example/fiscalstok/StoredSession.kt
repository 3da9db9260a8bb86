/*
 * Holds the six string fields that SessionStore saves and loads.
 */
package com.example.fiscalstok

data class StoredSession(
    val displayName: String,
    val token: String,
    val userJson: String,
    val role: String,
    val username: String,
    val password: String
)
