/*
 * Tests the ExpoLaneShunt module through the app's own React host, calling its functions by name
 * with JSON argument strings and awaiting the returned Deferred. A module event listener keeps the
 * body of every onDownloadProgress event. The tests cover a full download with its progress and
 * result fields, rejection of bad arguments, and cancellation both by id and by destroying the
 * module holder. They also cover the install-permission and APK install intents.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.galrero.mobile.MainApplication
import java.io.File
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExpoLaneShuntModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<Map<String, Any?>?>()
    /**
     * Registers the listener on the app's React context before any call, so progress events from
     * every test are recorded.
     */
    private val appContext = (app as MainApplication).reactHost.value.appContext.apply {
        eventListener = ModuleEventListener { _, event, body -> if (event == "onDownloadProgress") events.add(body) }
    }
    /**
     * 200000 bytes whose values cycle through 0 to 250.
     */
    private val body = ByteArray(200_000) { (it % 251).toByte() }
    private val server = MockWebServer()

    @After
    fun stop() = server.shutdown()

    private fun serve(throttled: Boolean) {
        server.dispatcher = object : Dispatcher() {
            // Every path gets the same body. Throttled mode sends 1024 bytes per 50 ms, about ten
            // seconds for the whole body, which keeps a download running long enough to cancel.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(body))
                .apply { if (throttled) throttleBody(1024, 50, TimeUnit.MILLISECONDS) }
        }
        server.start()
    }

    private fun call(function: String, args: String = "[]") = appContext.call("ExpoLaneShunt", function, args)

    /**
     * Bounds each wait to 30 seconds.
     */
    private fun await(result: Deferred<Any?>) = runBlocking { withTimeout(30_000) { result.await() } }

    private fun download(id: String) = call("downloadAsync", """["${server.url("/f.bin")}","f.bin",{"downloadId":"$id","requireHTTPS":false}]""")

    @Test
    fun downloadAsyncWritesTheFileSendsProgressAndRejectsBadUrls() {
        serve(false)
        val result = await(download("a")) as Map<*, *>
        assertArrayEquals(body, File(URI(result["uri"] as String)).readBytes())
        // The result reports bytes written, total bytes and the final URL.
        assertEquals(listOf(200_000L, 200_000L, server.url("/f.bin").toString()), listOf(result["bytesWritten"], result["totalBytes"], result["url"]))
        // The last progress event covers the whole body.
        assertEquals(mapOf("downloadId" to "a", "bytesWritten" to 200_000L, "totalBytes" to 200_000L), events.last())
        // A call with an empty URL and null options is refused, and so is a call missing the
        // options argument.
        assertThrows(DownloadError::class.java) { await(call("downloadAsync", """["","g.bin",null]""")) }
        assertThrows(DownloadError::class.java) { await(call("downloadAsync", """["${server.url("/f.bin")}","g.bin"]""")) }
    }

    @Test
    fun cancelDownloadAsyncAndOnDestroyRejectRunningDownloads() {
        serve(true)
        val first = download("x")
        // Cancel is retried every 20 ms until it returns true, that is, until job x is registered.
        while (await(call("cancelDownloadAsync", """["x"]""")) != true) Thread.sleep(20)
        assertThrows(CancellationException::class.java) { await(first) }
        val pool = (appContext.registry.holders["ExpoLaneShunt"]!!.module as ExpoLaneShuntModule).pool
        val second = download("y")
        // Waits until the pool's sixth member, a map keyed by id, holds y, so the download is
        // registered before the holder is destroyed.
        while (!(pool.sixth as Map<*, *>).containsKey("y")) Thread.sleep(20)
        // Destroying the module holder cancels the running download.
        appContext.registry.holders["ExpoLaneShunt"]!!.destroy()
        assertThrows(CancellationException::class.java) { await(second) }
    }

    @Test
    fun apkHelpersAnswerAndStartTheSystemIntents() {
        // Install permission reads false until the shadow package manager allows package install
        // requests.
        assertEquals(false, await(call("canInstallApkAsync")))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, await(call("canInstallApkAsync")))
        await(call("openInstallPermissionSettingsAsync"))
        val settings = shadowOf(app).nextStartedActivity
        // Opens the unknown-sources settings screen for this package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:" + app.packageName, settings.action to settings.dataString)
        val apk = File(app.filesDir, "app.apk").apply { writeText("apk") }
        await(call("installApkAsync", """["${Uri.fromFile(apk)}"]"""))
        val install = shadowOf(app).nextStartedActivity
        // Installation starts a view intent on the file URI, typed as an APK.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", install.action to install.type)
        assertTrue(install.data == Uri.fromFile(apk))
    }
}
