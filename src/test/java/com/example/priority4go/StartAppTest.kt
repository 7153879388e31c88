/*
 * Launches the whole app under Robolectric with native graphics, waits for the sign-in screen and
 * saves a PNG of it. StubBackend.reset runs first, so the backend is seeded and no singleton
 * survives from an earlier test. The test then polls the Compose tree for up to ten seconds until
 * the "Access code" label exists, and only then captures the root node as a full-quality PNG.
 */
package com.example.priority4go

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would: MainActivity with the manifest's Application class, the client
 * pointed at the stand-in. Shows the first screen and writes it to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun startShowsSignIn() {
        StubBackend.reset()
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Access code").fetchSemanticsNodes().isNotEmpty() }
        // The path always names a directory, so parentFile is non-null; mkdirs creates
        // target/screenshots on the first run.
        val png = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen: ${png.absolutePath}")
    }
}
