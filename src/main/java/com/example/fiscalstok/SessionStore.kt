/*
 * Persists a StoredSession in encrypted shared preferences, one string entry per field. The
 * username entry marks whether a session exists. Any first call builds the preferences file and
 * its master key.
 */
package com.example.fiscalstok

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SessionStore(context: Context) {
    /**
     * Built on first access, so constructing the store touches neither the key nor the file.
     */
    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Checks the username entry alone, the same entry that load requires.
     */
    fun hasSession(): Boolean = prefs.contains(KEY_USERNAME)

    fun save(session: StoredSession) {
        // All six entries go through one editor, and apply writes them to disk asynchronously.
        prefs.edit()
            .putString(KEY_NAME, session.displayName)
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_USER, session.userJson)
            .putString(KEY_ROLE, session.role)
            .putString(KEY_USERNAME, session.username)
            .putString(KEY_PASSWORD, session.password)
            .apply()
    }

    fun load(): StoredSession? {
        // A missing username means no session; any other missing field falls back to an empty
        // string.
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        return StoredSession(
            displayName = prefs.getString(KEY_NAME, "").orEmpty(),
            token = prefs.getString(KEY_TOKEN, "").orEmpty(),
            userJson = prefs.getString(KEY_USER, "").orEmpty(),
            role = prefs.getString(KEY_ROLE, "").orEmpty(),
            username = username,
            password = prefs.getString(KEY_PASSWORD, "").orEmpty()
        )
    }

    fun clear() {
        // Removes every entry in this file, so hasSession then returns false.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_NAME = "name"
        private const val KEY_PASSWORD = "password"
        private const val KEY_ROLE = "role"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER = "user"
        private const val KEY_USERNAME = "username"
        private const val PREFS_NAME = "fiscal_session_secure"
    }
}
