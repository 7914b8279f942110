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
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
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

        val calls = System.getProperty("call")?.takeIf { it.isNotBlank() }?.split(',') ?: return
        val args = System.getProperty("args")?.takeIf { it.isNotBlank() } ?: "[]"
        // Several functions take a JSON array holding one argument array each; they start 300 ms apart, before any
        // is awaited, so that a later call (a cancel) meets an earlier one still running. A string "$N.key" in a later
        // call's arguments waits for call N and stands for that key of its result, as JavaScript chains awaits.
        val argLists = if (calls.size == 1) listOf(args) else JSONArray(args).let { a -> List(calls.size) { a.get(it).toString() } }
        val appContext = (activity.application as MainApplication).reactHost.value.appContext
        appContext.eventListener = ModuleEventListener { name, event, body -> println("event $name.$event $body") }
        val pending = ArrayList<Deferred<Any?>>()
        for ((index, call) in calls.withIndex()) {
            if (index > 0) Thread.sleep(300)
            val callArgs = Regex("\"\\$(\\d+)\\.(\\w+)\"").replace(argLists[index]) { ref ->
                val earlier = runCatching { runBlocking { pending[ref.groupValues[1].toInt()].await() } }.getOrNull()
                JSONObject.quote((earlier as? Map<*, *>)?.get(ref.groupValues[2])?.toString())
            }
            println("calling $call $callArgs")
            pending += appContext.call(call.substringBefore('.'), call.substringAfter('.'), callArgs)
        }
        for ((call, result) in calls.zip(pending)) {
            runCatching { runBlocking { result.await() } }
                .onSuccess { println("$call resolved: $it") }
                .onFailure { println("$call rejected: ${it.javaClass.name}: ${it.message}") }
        }
        val app = shadowOf(activity.application)
        while (true) println("started activity: ${app.nextStartedActivity ?: break}")
    }

    private fun show(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        if (view !is ViewGroup || text.isNotEmpty()) println("$indent${view.javaClass.simpleName}$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), indent)
    }
}
