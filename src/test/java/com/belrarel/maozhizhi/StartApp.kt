/*
 * Picks a launcher or view intent from a system property and runs MainActivity through its
 * lifecycle under Robolectric. It then drains the main looper and walks the view tree to the
 * Compose root to dump its semantics texts. A bitmap is added when native graphics is active.
 * Output paths are relative to the working directory.
 */
package com.belrarel.maozhizhi

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test (surefire runs it only when named, -Dtest=StartApp):
 * starts MainActivity under Robolectric the way the launcher does, or, given -Dmaozhizhi.open=FILE,
 * with ACTION_VIEW of that chart package file. It writes the first screen's texts to
 * target/start/screen.txt and, where Robolectric's native graphics run, its picture to
 * target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        // An empty property counts as absent, so passing -Dmaozhizhi.open= with no value still
        // starts from the launcher.
        val open = System.getProperty("maozhizhi.open")?.takeIf { it.isNotEmpty() }
        // The path is made absolute before it becomes a file URI, so a relative argument resolves
        // against the working directory.
        val intent = if (open == null) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.fromFile(File(open).absoluteFile))
        // setup() drives create, start, post-create, resume and visible, so a composition exists
        // before the looper is drained.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Lets the import coroutine and the navigation it starts finish.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        File("target/start").mkdirs()
        // Depth-first search for the first view implementing ViewRootForTest, the Compose host;
        // the !! below stops the run if none is found.
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
        // Merging is enabled, and a node without Text falls back to its content description; nodes
        // whose joined text is blank are dropped.
        val texts = root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(true).mapNotNull { node ->
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: node.config.getOrNull(SemanticsProperties.ContentDescription))
                ?.joinToString(" ")?.takeIf { it.isNotBlank() }
        }
        File("target/start/screen.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("Started MainActivity; the first screen shows:\n" + texts.joinToString("\n") { "  $it" })
        // Only the exact NATIVE mode name triggers the picture; any other value, or no property at
        // all, skips it.
        if (GraphicsMode.Mode.NATIVE.name == System.getProperty("robolectric.graphicsMode")) {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture saved to target/start/screen.png")
        }
    }
}
