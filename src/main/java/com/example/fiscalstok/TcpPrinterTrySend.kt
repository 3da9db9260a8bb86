package com.example.fiscalstok

import kotlinx.coroutines.withTimeout

/**
 * Any exception, including the timeout's cancellation, yields false instead of propagating.
 */
internal suspend fun trySend(ip: String, port: Int, data: ByteArray): Boolean {
    return try {
        withTimeout(4000L) {
            writeToSocket(ip, port, data)
        }
        true
    } catch (_: Exception) {
        false
    }
}
