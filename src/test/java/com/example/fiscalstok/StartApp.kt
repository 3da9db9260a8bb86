/*
 * The stub server stays open only inside use, so launching, signing in and both screenshots all
 * happen before it closes.
 */
package com.example.fiscalstok

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.example.fiscalstok.stubs.StubAndroidKeyStore
import com.example.fiscalstok.stubs.StubSignInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on the host, Robolectric, as a device would: the stub sign-in server runs with the
 * user kassir / 1234 and the settings point at it; the manifest's launcher activity opens and
 * target/start/launcher.png shows it. With -Dusername=… -Dpassword=… it signs in, saves
 * target/start/next.png and prints which activity opened and the address it loaded.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        StubAndroidKeyStore.install()
        StubSignInServer(listOf(StubSignInServer.User("kassir", "1234", "Kassir", "cashier"))).use { server ->
            AppSettingsStore(app).save(AppSettings(baseUrl = server.baseUrl))
            // The launcher intent comes from the merged manifest; the !! fails the run if the
            // package declares none.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val launcher = open(launch.component!!.className, launch)
            screenshot(launcher, "launcher.png")
            // Without -Dusername the run ends after the launcher screenshot.
            val username = System.getProperty("username") ?: return
            launcher.findViewById<EditText>(R.id.adminUsername).setText(username)
            launcher.findViewById<EditText>(R.id.adminPassword).setText(System.getProperty("password").orEmpty())
            launcher.findViewById<View>(R.id.adminLoginButton).performClick()
            // Stops either when the login screen finishes, or when the server has seen a login and
            // the form is shown again after a refusal.
            waitFor("the next screen") { launcher.isFinishing || server.logins.isNotEmpty() && launcher.findViewById<View>(R.id.adminForm).isShown }
            val intent = shadowOf(launcher).nextStartedActivity
            // When nothing was started, the login screen itself is captured as next.png.
            val next = if (intent == null) launcher else open(intent.component!!.className, intent)
            screenshot(next, "next.png")
            // findViewById gives null when the opened screen has no such view, hence the nullable
            // WebView.
            val address = next.findViewById<WebView?>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl }
            println("Opened ${next.javaClass.simpleName}, showing ${address ?: "no page"}")
        }
    }

    /**
     * asSubclass throws ClassCastException if the named class is not an Activity.
     */
    private fun open(className: String, intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(className).asSubclass(Activity::class.java), intent).setup().get()

    private fun screenshot(activity: Activity, name: String) {
        // Idling first runs pending layout so the decor view has a size; createBitmap throws if
        // width or height is 0.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates target/start when needed.
        val file = File("target/start", name).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }
}
