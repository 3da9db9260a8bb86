/*
 * Robolectric tests of MainActivity and its PrintBridge. In setUp, "Kassa" maps to a
 * StubThermalPrinter on loopback and "Mətbəx" to a port nothing listens on; a cashier session is
 * saved before the activity starts. The bridge is taken from the WebView's registered interfaces.
 * post calls postMessage as the page would and collects each reply from the last evaluated script.
 * Tests cover receipts, ordered raw jobs, timeouts, the settings password, and AppSettingsStore's
 * normalising and printer lookup.
 */
package com.example.fiscalstok

import android.util.Base64
import android.webkit.WebView
import com.example.fiscalstok.stubs.StubAndroidKeyStore
import com.example.fiscalstok.stubs.StubThermalPrinter
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AppSettingsStore(app)
    private val printer = StubThermalPrinter()
    /**
     * Bound and closed at once, so connecting to it is refused.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private lateinit var webView: WebView
    private lateinit var bridge: PrintBridge
    /**
     * Counts across the test, so the first request of a test gets "r0", the next "r1", and so on.
     */
    private var sent = 0

    private val company = JSONObject().put("name", "Bakı Market").put("phone", "+994 12 555 00 00")
    /**
     * Two items, a discount and a split payment, so the receipt has every kind of line to draw.
     */
    private val sale = JSONObject(
        """{"id":"S-17","created_at":"2024-05-01T14:30:00","total":26.19,"discount":10,
            "payment_method":"bolun","payment_neqd":20,"payment_kart":6.19,"items":[
            {"name":"Çörək","unit":"ədəd","qty":2,"price":0.8,"subtotal":1.6},
            {"name":"Pendir","unit":"kg","qty":1.25,"price":22,"subtotal":27.5}]}"""
    )

    @Before
    fun setUp() {
        StubAndroidKeyStore.install()
        store.save(AppSettings(printerMappings = listOf(PrinterMapping("Kassa", "127.0.0.1", printer.port), PrinterMapping("Mətbəx", "127.0.0.1", closedPort))))
        SessionStore(app).save(StoredSession("Aysel Məmmədova", "token-1", """{"username":"kassir","role":"cashier"}""", "cashier", "kassir", "1234"))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = main.findViewById(R.id.webView)
        // The same object MainActivity registered, so calls run exactly as the page's would.
        bridge = shadowOf(webView).getJavascriptInterface("PrintBridge") as PrintBridge
    }

    @After
    fun tearDown() = printer.close()

    /** Posts the requests as the page does and returns the page's answers in the order they came. */
    private fun post(vararg requests: JSONObject): List<JSONObject> {
        // Taken before posting, so a reply left from an earlier post is not counted again.
        var last = shadowOf(webView).lastEvaluatedJavascript
        // put adds requestId to the caller's own JSONObject.
        requests.forEach { bridge.postMessage(it.put("requestId", "r${sent++}").toString()) }
        val answers = mutableListOf<JSONObject>()
        waitFor("the answers") {
            val script = shadowOf(webView).lastEvaluatedJavascript
            // waitFor runs one looper task per check, so each reply script is seen before the next
            // one replaces it; distinct requestIds keep consecutive replies from being equal
            // strings.
            if (script != null && script != last) {
                last = script
                // Strips the call wrapper, leaving the JSON of PrintBridgeResult.
                answers += JSONObject(script.removePrefix("window.onPrintBridgeResult(").removeSuffix(")"))
            }
            answers.size == requests.size
        }
        return answers
    }

    private fun receipt(printerName: String, sale: JSONObject = this.sale) =
        JSONObject().put("type", "printReceipt").put("printer", printerName).put("company", company).put("sale", sale)

    private fun raw(printerName: String, data: String) =
        JSONObject().put("type", "printRaw").put("printer", printerName).put("data", Base64.encodeToString(data.toByteArray(), Base64.DEFAULT))

    @Test
    fun mainScreenShowsTheConfiguredPageAndGivesTheSession() {
        // setUp saved settings without a base URL, so the default page is the one loaded.
        assertEquals(AppSettingsStore.DEFAULT_BASE_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        val session = JSONObject(bridge.session())
        assertEquals("token-1", session.getString("token"))
        assertEquals("kassir", session.getJSONObject("user").getString("username"))
        assertEquals("cashier" to "Aysel Məmmədova", session.getString("role") to session.getString("name"))
    }

    @Test
    fun receiptIsPrintedOnTheMappedPrinter() {
        val answer = post(receipt("Kassa")).single()
        // A successful answer carries no "error" field at all.
        assertEquals("""{"type":"printReceiptResult","requestId":"r0","ok":true}""", answer.toString())

        val job = printer.nextJob()!!
        // The job opens with ESC @ (initialise printer) and ends with GS V 0 (cut), the ESC/POS
        // commands.
        assertArrayEquals(byteArrayOf(0x1B, 0x40), job.bytes.copyOfRange(0, 2))
        assertArrayEquals(byteArrayOf(0x1D, 0x56, 0x00), job.bytes.copyOfRange(job.bytes.size - 3, job.bytes.size))
        val image = job.image!!
        // 576 is the full width of the rendered receipt image, in dots.
        assertEquals(576, image.width)
        // Requires at least one pure black pixel, so something was actually drawn.
        assertTrue((0 until image.height).any { y -> (0 until image.width).any { x -> image.getRGB(x, y) and 0xFFFFFF == 0 } })
    }

    @Test
    fun receiptFailuresReachThePage() {
        // "Anbar" has no mapping and there is no default, so lookup throws. "Mətbəx" connects to
        // the closed port, giving ok false without a message.
        val (unmapped, refused) = post(receipt("Anbar"), receipt("Mətbəx"))
        assertFalse(unmapped.getBoolean("ok"))
        assertEquals("Printer 'Anbar' is not configured and no default printer is set.", unmapped.getString("error"))
        assertFalse(refused.getBoolean("ok"))
        // Neither job may reach the working printer within 300 ms.
        assertNull(printer.nextJob(300))
    }

    @Test
    fun bothDateFormsPrintTheSameDate() {
        val spaced = JSONObject(sale.toString()).put("created_at", "2024-05-01 14:30:00")
        val otherDay = JSONObject(sale.toString()).put("created_at", "2024-05-02T14:30:00")
        val withT = ReceiptRenderer.render(company, sale, null, null)
        // A space or a "T" between date and time must draw the same receipt, yet a different day
        // must not.
        assertTrue(withT.sameAs(ReceiptRenderer.render(company, spaced, null, null)))
        assertFalse(withT.sameAs(ReceiptRenderer.render(company, otherDay, null, null)))
    }

    @Test
    fun rawJobsArriveWholeAndInOrder() {
        // The lower-case "kassa" resolves to the same mapping, so both jobs share one ip:port
        // queue and must arrive in posting order.
        val answers = post(raw("Kassa", "first job\n"), raw("kassa", "second job\n"))
        assertTrue(answers.all { it.getString("type") == "printRawResult" && it.getBoolean("ok") })
        assertEquals("first job\n", printer.nextJob()!!.bytes.decodeToString())
        assertEquals("second job\n", printer.nextJob()!!.bytes.decodeToString())
    }

    @Test
    fun refusedRawJobDoesNotStopTheNextOne() {
        // A refused job yields false, and that printer's worker goes on to the next job.
        assertFalse(post(raw("Mətbəx", "lost")).single().getBoolean("ok"))
        assertTrue(post(raw("Kassa", "kept")).single().getBoolean("ok"))
        assertEquals("kept", printer.nextJob()!!.bytes.decodeToString())
    }

    @Test
    fun stalledPrinterFailsTheRawJobInTime() {
        ServerSocket(0).use { stalled ->
            thread(isDaemon = true) { runCatching { stalled.accept() } } // takes the connection, reads nothing
            // The bridge re-reads settings for each request, so this mapping takes effect
            // immediately.
            store.save(AppSettings(printerMappings = listOf(PrinterMapping("Bar", "127.0.0.1", stalled.localPort))))
            assertFalse(post(raw("Bar", "x".repeat(16 shl 20))).single().getBoolean("ok"))
        }
    }

    @Test
    fun settingsAreSavedBehindThePassword() {
        val mappings = JSONArray().put(JSONObject().put("name", "Bar").put("ip", "127.0.0.1").put("port", printer.port))
        val settings = JSONObject().put("baseUrl", "http://127.0.0.1:8081/").put("defaultPrinterIp", "127.0.0.1")
            .put("defaultPrinterPort", 9101).put("settingsPassword", "4321").put("printerMappings", mappings)
        val save = JSONObject().put("type", "saveSettings").put("settings", settings)

        // Posted as a copy, so the wrong password is not left on save for the next post.
        val refused = post(JSONObject(save.toString()).put("password", "9999")).single()
        assertEquals("saveSettingsResult", refused.getString("type"))
        assertFalse(refused.getBoolean("ok"))
        assertEquals(AppSettingsStore.DEFAULT_BASE_URL, store.load().baseUrl)

        // "0010" is accepted because it matches the password in the settings saved during setUp.
        assertTrue(post(save.put("password", "0010")).single().getBoolean("ok"))
        assertEquals(
            AppSettings("http://127.0.0.1:8081/", "127.0.0.1", 9101, "4321", listOf(PrinterMapping("Bar", "127.0.0.1", printer.port))),
            store.load(),
        )
        // The new "Bar" mapping is used for the very next receipt.
        assertTrue(post(receipt("Bar")).single().getBoolean("ok"))
        assertTrue(printer.nextJob()!!.image!!.width == 576)
    }

    @Test
    fun storeRules() {
        store.save(
            AppSettings(
                baseUrl = " ",
                settingsPassword = " ",
                printerMappings = listOf(PrinterMapping(" ", "127.0.0.1"), PrinterMapping("Bar", ""), PrinterMapping(" Kassa ", "127.0.0.1", 9105)),
            )
        )
        val settings = store.load()
        // Blank baseUrl and password return to their defaults. Mappings with a blank name or blank
        // ip are dropped, and " Kassa " is trimmed.
        assertEquals(AppSettings(printerMappings = listOf(PrinterMapping("Kassa", "127.0.0.1", 9105))), settings)
        // The requested name is trimmed and matched ignoring case; the result carries the
        // mapping's own spelling.
        assertEquals(ResolvedPrinter("Kassa", "127.0.0.1", 9105), store.resolvePrinter(" kASSA ", settings))
        assertThrows(IllegalStateException::class.java) { store.resolvePrinter("Bar", settings) }
        val withDefault = settings.copy(defaultPrinterIp = "127.0.0.1", defaultPrinterPort = 9106)
        // With a default printer set, an unmapped name resolves to the default ip and port but
        // keeps the requested name.
        assertEquals(ResolvedPrinter("Bar", "127.0.0.1", 9106), store.resolvePrinter("Bar", withDefault))
    }
}
