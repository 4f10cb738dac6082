/*
 * Stands in for the host program that starts the app (Android itself, which can't be had here): runs
 * the app in Robolectric against the stand-in backend. Not part of the app.
 */
package ru.meltara.stub.host

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.meltara.stub.backend.StubServer
import ru.meltara.stub.firebase.StubFcm
import ru.meltara.yoldas.MainActivity

/**
 * The host's part of the app's start (not a test; the build's test runs leave it out): the
 * stand-in backend on this machine, then the app in Robolectric, created as the system creates it
 * (YoldasApp, then MainActivity). Prints the first screen's text and saves it as
 * target/app-start.png. Run: `mvn -B -q test -Dtest=AppStart`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // The splash shows no control; the first screen has at least one.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty()
        }
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        println("First screen:\n" + texts(root).joinToString("\n") { "  $it" })
        val png = File("target/app-start.png")
        png.outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("Saved ${png.absolutePath}")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    companion object {
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            server = StubServer().start()
            StubFcm.install()
            System.setProperty("yoldas.backend", "localhost:${server.port}")
            println("Stand-in backend on localhost:${server.port}")
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = server.stop()
    }
}
