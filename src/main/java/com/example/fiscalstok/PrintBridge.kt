/*
 * Connects the page's JavaScript to the device's stores and printers. postMessage parses each
 * request on the calling thread, then launches a coroutine on the main thread. That coroutine runs
 * handle, which picks a branch by "type", and turns its Boolean or thrown exception into a single
 * PrintBridgeResult script. session() answers synchronously from SessionStore. Settings are
 * re-read for every request, so a saved change applies to the next one.
 */
package com.example.fiscalstok

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Ponte `PrintBridge` da página: cada pedido `{"type","requestId",…}` é respondido uma vez, na
 * thread principal, com `window.onPrintBridgeResult(<PrintBridgeResult>)`.
 */
class PrintBridge(context: Context, private val webView: WebView) {
    /**
     * Keeps its own store instances; they read the same persisted settings that MainActivity used
     * to pick the start page.
     */
    private val settingsStore = AppSettingsStore(context)
    private val sessionStore = SessionStore(context)
    /**
     * SupervisorJob keeps one failed request from cancelling the others. Dispatchers.Main lets
     * evaluateJavascript, which needs the UI thread, run directly from each coroutine.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JavascriptInterface
    fun postMessage(json: String) {
        val request = JSONObject(json)
        val type = request.optString("type")
        scope.launch {
            // runCatching also catches exceptions thrown by handle, so the page always gets an
            // answer. ok is false either when handle returns false or when it throws; only a throw
            // fills error with the exception's message.
            val result = runCatching { handle(type, request) }
            // resultType adds a suffix to the request's own type, so "printRaw" is answered as
            // "printRawResult", and an unknown "foo" as "fooResult". A missing requestId is echoed
            // as an empty string.
            val reply = PrintBridgeResult(
                resultType = type + "Result",
                requestId = request.optString("requestId"),
                ok = result.getOrDefault(false),
                error = result.exceptionOrNull()?.message,
            )
            webView.evaluateJavascript("window.onPrintBridgeResult(${reply.toJson()})", null)
        }
    }

    @JavascriptInterface
    fun session(): String {
        // Returns the text "null", so the page's parse gives null when nobody is signed in.
        val session = sessionStore.load() ?: return "null"
        // userJson is parsed and nested as an object, not a string; a stored value that is not a
        // JSON object throws here.
        return JSONObject()
            .put("token", session.token)
            .put("user", JSONObject(session.userJson))
            .put("role", session.role)
            .put("name", session.displayName)
            .toString()
    }

    private suspend fun handle(type: String, request: JSONObject): Boolean {
        val settings = settingsStore.load()
        return when (type) {
            "printReceipt" -> withContext(Dispatchers.IO) {
                // As MainActivityTest shows, names match after trimming and ignoring case, fall
                // back to the default printer, and otherwise throw IllegalStateException, which
                // becomes the answer's error.
                val printer = settingsStore.resolvePrinter(request.optString("printer"), settings)
                val bitmap = ReceiptRenderer.render(
                    request.getJSONObject("company"),
                    request.getJSONObject("sale"),
                    image(request, "logo"),
                    image(request, "qr"),
                )
                // The connect and then the write each get the socket's timeout; past both, the blocked
                // send is interrupted and counts as failed.
                withTimeoutOrNull(2L * ThermalPrinter.CONNECT_TIMEOUT_MS) {
                    // runInterruptible lets the timeout interrupt the IO thread blocked in the
                    // socket; the null from withTimeoutOrNull becomes false.
                    runInterruptible { ThermalPrinter.printBitmap(printer.ip, printer.port, bitmap) }
                } ?: false
            }
            // Enfileirado aqui, na thread principal, para manter a ordem em que a página pediu.
            "printRaw" -> {
                val printer = settingsStore.resolvePrinter(request.optString("printer"), settings)
                // A missing "data" key or invalid Base64 throws here, giving ok false with that
                // message.
                TcpPrinter.print(printer.ip, printer.port, Base64.decode(request.getString("data"), Base64.DEFAULT))
            }
            "saveSettings" -> {
                // The password is checked against the settings already saved, so a request cannot
                // authorise itself with the new password it carries.
                require(request.optString("password") == settings.settingsPassword) { "Parol yanlışdır." }
                val s = request.getJSONObject("settings")
                settingsStore.save(
                    AppSettings(
                        baseUrl = s.optString("baseUrl"),
                        defaultPrinterIp = s.optString("defaultPrinterIp"),
                        defaultPrinterPort = s.optInt("defaultPrinterPort", 9100),
                        settingsPassword = s.optString("settingsPassword"),
                        printerMappings = settingsStore.parseMappings(s.optString("printerMappings", "[]")),
                    )
                )
                true
            }
            else -> throw IllegalArgumentException("Naməlum sorğu: $type")
        }
    }

    private fun image(request: JSONObject, key: String): Bitmap? {
        // A missing or blank key means no image, and the receipt is drawn without it.
        val data = request.optString(key).ifBlank { return null }
        val bytes = Base64.decode(data, Base64.DEFAULT)
        // Gives null when the bytes are not a decodable image, which the renderer receives the
        // same as an absent image.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
}
