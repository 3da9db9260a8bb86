/*
 * Sends a username and password as JSON to the server's login endpoint and turns the reply into an
 * AuthResult. The call runs on the IO dispatcher and reports problems as a Failure instead of
 * throwing. Success depends on the body's "ok" flag and the presence of both a token and a user
 * object, not on the HTTP status.
 */
package com.example.fiscalstok

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthApi(private val baseUrl: String) {
    suspend fun login(username: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        val payload = JSONObject()
            .put("username", username)
            .put("password", password)

        var connection: HttpURLConnection? = null
        try {
            // baseUrl ends with a slash, so the path is appended directly.
            connection = (URL("${baseUrl}api/auth/login").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12000
                readTimeout = 12000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }

            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val code = connection.responseCode
            // A non-2xx reply is read from errorStream, which may be null, giving an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // An empty body becomes an empty object, so it falls through to the generic failure
            // message below.
            val json = if (raw.isNotBlank()) JSONObject(raw) else JSONObject()

            // Only the JSON flag decides success: a 200 reply without "ok": true is still a
            // failure.
            if (!json.optBoolean("ok", false)) {
                return@withContext AuthResult.Failure(json.optString("msg").ifBlank { "Giriş alınmadı." })
            }

            val data = json.optJSONObject("data")
            val token = data?.optString("token").orEmpty()
            val user = data?.optJSONObject("user")
            // Both the token and the user object are required before a session can be built.
            if (token.isBlank() || user == null) {
                return@withContext AuthResult.Failure("Server cavabı yanlışdır.")
            }

            // The whole user object is kept as a string, and role or name become empty strings
            // when absent.
            AuthResult.Success(
                token = token,
                userJson = user.toString(),
                role = user.optString("role"),
                displayName = user.optString("name")
            )
        } catch (e: Exception) {
            // Any exception, including a body that is not valid JSON, is reported with
            // networkError set.
            AuthResult.Failure("Şəbəkə xətası: ${e.message ?: "naməlum"}", networkError = true)
        } finally {
            // This runs after the early returns too, so the connection is always closed.
            connection?.disconnect()
        }
    }
}
