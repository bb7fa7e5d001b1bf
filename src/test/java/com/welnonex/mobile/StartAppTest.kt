package com.welnonex.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.welnonex.mobile.ui.AppState
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would (MainActivity through Robolectric) and writes what it shows to
 * target/screenshot.png. With no licence on this device that is the activation screen.
 * Run it alone with `mvn -B test -Dtest=StartAppTest`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    // CrashGuard hands a crash on to the handler it finds; in a test JVM that one reports it instead
    // of ending the JVM.
    @get:Rule(order = 0) val crashes = object : org.junit.rules.ExternalResource() {
        override fun before() {
            Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("Uncaught on ${t.name}"); e.printStackTrace() }
            wakeComposeDispatcher()
        }
    }
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheActivationScreen() {
        app.waitUntil(30_000) { AppState.ready }
        app.waitUntil(10_000) { app.onAllNodesWithText("Aktifkan").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Aktifkan").assertExists()
        shadowOf(Looper.getMainLooper()).idle()
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
