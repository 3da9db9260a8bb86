package com.example.fiscalstok

import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

/**
 * The blocking send runs interruptibly, so the limit cuts off a printer that stops reading.
 * Any exception, including the timeout's cancellation, yields false instead of propagating.
 */
internal suspend fun trySend(ip: String, port: Int, data: ByteArray): Boolean {
    return try {
        withTimeout(4000L) {
            runInterruptible { writeToSocket(ip, port, data) }
        }
        true
    } catch (_: Exception) {
        false
    }
}
