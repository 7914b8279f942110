/*
 * The README's start command runs this under Robolectric, the app's host: Robolectric creates MainApplication from
 * the manifest, this builds MainActivity to resumed, prints what the screen shows, saves a PNG of the window to
 * target/screen.png and, given -Dcall=Module.function and -Dargs='[JSON array]', calls that function through the
 * app's module registry as the JavaScript side does, printing every event the module sends and the result or error.
 * Its name keeps it out of the normal test run.
 */
package app.galrero.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import unnamed.ModuleEventListener

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("${activity.javaClass.simpleName} resumed; the screen shows:")
        show(activity.window.decorView, "  ")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath} (${bitmap.width}x${bitmap.height})")

        val call = System.getProperty("call")?.takeIf { it.isNotBlank() } ?: return
        val module = call.substringBefore('.')
        val function = call.substringAfter('.')
        val appContext = (activity.application as MainApplication).reactHost.value.appContext
        appContext.eventListener = ModuleEventListener { name, event, body -> println("event $name.$event $body") }
        val args = System.getProperty("args")?.takeIf { it.isNotBlank() } ?: "[]"
        println("calling $module.$function $args")
        runCatching { runBlocking { appContext.call(module, function, args).await() } }
            .onSuccess { println("resolved: $it") }
            .onFailure { println("rejected: ${it.javaClass.name}: ${it.message}") }
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        if (view !is ViewGroup || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
