package com.example.fiscalstok

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper, where the app's Dispatchers.Main resumes, one task at a time until [done]
 * holds, so that [done] sees the state after each task; fails after 15 s.
 */
fun waitFor(what: String, done: () -> Boolean) {
    val looper = shadowOf(Looper.getMainLooper())
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
    }
}
