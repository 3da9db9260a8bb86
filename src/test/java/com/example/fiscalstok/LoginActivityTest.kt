/*
 * Robolectric tests of LoginActivity against a StubSignInServer that knows one user, kassir /
 * 1234. Each test points the saved base URL at a server, then either fills the form or seeds a
 * StoredSession before launch. It then drives the main looper with waitFor until the outcome
 * appears. Checks cover the error text, toasts, what SessionStore holds, which credentials reached
 * server.logins, and whether MainActivity was started.
 */
package com.example.fiscalstok

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.example.fiscalstok.stubs.StubAndroidKeyStore
import com.example.fiscalstok.stubs.StubSignInServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubSignInServer(listOf(StubSignInServer.User("kassir", "1234", "Aysel Məmmədova", "cashier")))
    /**
     * The server's refusal text; tests expect it shown unchanged on the form or in a toast.
     */
    private val refusal = "İstifadəçi adı və ya şifrə yanlışdır."

    @Before
    fun setUp() {
        // Must come before any SessionStore use, because its encrypted preferences need an
        // "AndroidKeyStore" provider.
        StubAndroidKeyStore.install()
        AppSettingsStore(app).save(AppSettings(baseUrl = server.baseUrl))
    }

    @After
    fun tearDown() = server.close()

    /**
     * setup() runs create, start and resume, so any saved-session check begins inside launch().
     */
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.signIn(username: String, password: String) {
        findViewById<EditText>(R.id.adminUsername).setText(username)
        findViewById<EditText>(R.id.adminPassword).setText(password)
        // The click starts the network call; its result only lands after the main looper is run,
        // hence the waitFor calls that follow.
        findViewById<View>(R.id.adminLoginButton).performClick()
    }

    private fun LoginActivity.error() = findViewById<TextView>(R.id.adminError).text.toString()

    private fun LoginActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * nextStartedActivity removes the intent it returns, so a second call in the same test would
     * see null.
     */
    private fun LoginActivity.startedMain() =
        shadowOf(this).nextStartedActivity?.component?.className == MainActivity::class.java.name

    /**
     * The "old-token" token lets tests tell whether revalidation replaced the session or left it
     * alone.
     */
    private fun saveSession(password: String) = SessionStore(app).save(
        StoredSession("Aysel Məmmədova", "old-token", """{"username":"kassir"}""", "cashier", "kassir", password)
    )

    private fun enrolBiometrics(enrolled: Boolean) =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(enrolled)

    @Test
    fun signInSavesTheSessionAndOpensTheConfiguredPage() {
        val activity = launch()
        activity.signIn("kassir", "1234")
        // LoginActivity finishes once it has started the main screen, so isFinishing marks a
        // completed sign-in.
        waitFor("the main screen") { activity.isFinishing }

        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        val session = SessionStore(app).load()!!
        assertEquals(listOf("kassir", "1234", "Aysel Məmmədova", "cashier"), listOf(session.username, session.password, session.displayName, session.role))
        assertTrue(session.token.isNotBlank())
        // Builds MainActivity from the very intent LoginActivity sent, to check it loads the base
        // URL saved in setUp.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals(server.baseUrl, shadowOf(main.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun blankFieldIsRefusedWithoutCallingTheServer() {
        val activity = launch()
        // A password of only a space counts as blank, and the form refuses it locally.
        activity.signIn("kassir", " ")
        assertEquals(activity.getString(R.string.credentials_required), activity.error())
        assertTrue(server.logins.isEmpty())
    }

    @Test
    fun refusalShowsTheServersMessageOnTheForm() {
        val activity = launch()
        activity.signIn("kassir", "9999")
        waitFor("the error") { activity.error().isNotEmpty() }
        assertEquals(refusal, activity.error())
        assertTrue(activity.visible(R.id.adminForm))
        assertFalse(SessionStore(app).hasSession())
    }

    @Test
    fun brokenRepliesAreShown() {
        // Two broken cases. Valid JSON without the user's fields gives the "invalid answer" text.
        // A non-JSON body counts as a network error, so only that message's prefix is compared.
        for ((body, message) in listOf("""{"ok":true,"data":{"user":{}}}""" to "Server cavabı yanlışdır.", "<html>" to "Şəbəkə xətası: ")) {
            // Port 0 on loopback takes any free port; each case gets its own server.
            val broken = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            broken.createContext("/api/auth/login") { exchange ->
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            broken.start()
            AppSettingsStore(app).save(AppSettings(baseUrl = "http://127.0.0.1:${broken.address.port}/"))
            val activity = launch()
            activity.signIn("kassir", "1234")
            waitFor("the error") { activity.error().isNotEmpty() }
            broken.stop(0)
            // The actual error is the assertion message, so a mismatch shows what appeared.
            assertTrue(activity.error(), activity.error().startsWith(message))
            assertFalse(activity.startedMain())
        }
    }

    @Test
    fun savedSessionWithoutBiometricsIsValidatedAgain() {
        enrolBiometrics(false)
        saveSession("1234")
        val activity = launch()
        waitFor("the main screen") { activity.isFinishing }

        // Without biometrics, the saved username and password are sent again at launch, and a new
        // token replaces the stored one.
        assertEquals(listOf("kassir" to "1234"), server.logins)
        assertNotEquals("old-token", SessionStore(app).load()?.token)
        assertTrue(activity.startedMain())
        assertFalse(activity.visible(R.id.biometricButton))
    }

    @Test
    fun refusedSavedPasswordClearsTheSession() {
        enrolBiometrics(false)
        // A saved password the server refuses yields a toast with its message, clears the session
        // and leaves the form.
        saveSession("old-password")
        val activity = launch()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }

        assertEquals(refusal, ShadowToast.getTextOfLatestToast())
        assertFalse(SessionStore(app).hasSession())
        assertTrue(activity.visible(R.id.adminForm))
        assertFalse(activity.visible(R.id.biometricButton))
        assertFalse(activity.startedMain())
    }

    @Test
    fun biometricSuccessValidatesTheSession() {
        // No enrolBiometrics call here; the test relies on the shadow's default letting the
        // biometric button show.
        saveSession("1234")
        val activity = launch()
        assertTrue(activity.visible(R.id.biometricButton))
        // Idling lets the prompt come up; no login is sent until it succeeds.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.logins.isEmpty())

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the main screen") { activity.isFinishing }
        assertEquals(listOf("kassir" to "1234"), server.logins)
        assertTrue(activity.startedMain())
    }

    @Test
    fun unreachableServerKeepsTheSavedSession() {
        saveSession("1234")
        // The port is bound and released at once, so the connection is refused, a network error
        // rather than a refusal.
        AppSettingsStore(app).save(AppSettings(baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"))
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idle()

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Şəbəkə xətası: "))
        // A network error keeps the saved session and still offers both the biometric button and
        // the form.
        assertEquals("old-token", SessionStore(app).load()?.token)
        assertTrue(activity.visible(R.id.biometricButton))
        assertTrue(activity.visible(R.id.adminForm))
    }

    @Test
    fun biometricErrorReturnsToTheForm() {
        saveSession("1234")
        val activity = launch()
        shadowOf(Looper.getMainLooper()).idle()

        // Cancelling the prompt sends no login and leaves the activity open on the form, with
        // progress hidden.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.visible(R.id.adminForm))
        assertFalse(activity.visible(R.id.loginProgress))
        assertTrue(server.logins.isEmpty())
        assertFalse(activity.isFinishing)
    }
}
