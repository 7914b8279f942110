/*
 * Exercises the audio module's parts directly, without JavaScript: focus changes through
 * AudioFocusManager and AudioFocusListener, preloading of local and remote sources, the
 * record-permission check, playlist edits kept in step with the player engine, and the defaults of
 * the stream-file recording records. The AppContext built here records the name of each event the
 * module sends, which the playlist test reads.
 */
package unnamed

import android.Manifest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import expo.modules.audio.AudioPlaylist
import expo.modules.audio.AudioRecorder
import expo.modules.audio.AudioSource
import expo.modules.audio.AudioStreamFileRecordingOptions
import expo.modules.audio.AudioStreamFileRecordingResult
import expo.modules.audio.RecordingOptions
import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val app = RuntimeEnvironment.getApplication()
    private val module = AudioModule()
    private val events = ArrayList<String>()
    /**
     * JUnit builds a fresh instance for each test, so this list starts empty in every one.
     */
    private val appContext = AppContext(app, listOf(module)).apply { eventListener = ModuleEventListener { _, event, _ -> events.add(event) } }

    private fun source(uri: String?) = AudioSource().apply { this.uri = uri }

    @Test
    fun focusChangesReachStatesPlayerMessagesAndTheModule() {
        val messages = ArrayList<Pair<Int, Int>>()
        val handler = Handler(Looper.getMainLooper()) { messages.add(it.what to it.arg1) }
        val manager = AudioFocusManager(app.getSystemService(AudioManager::class.java), PlayerInternal(MessageHandler(handler)))
        // Each change is applied in turn and the state read at once: -3, -2, -1, 1 and 2 give 4,
        // 3, 1, 2 and 2.
        val states = listOf(-3, -2, -1, 1, 2).map { manager.listener.onAudioFocusChange(it); manager.focusState }
        manager.audioAttributes = AudioAttrs(1)
        // With audio attributes set, the same -3 change gives state 3 instead of 4.
        manager.listener.onAudioFocusChange(-3)
        // Runs the messages posted to the main looper, so the handler has recorded them before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(4, 3, 1, 2, 2, 3), states + manager.focusState)
        assertEquals(listOf(33 to 0, 33 to -1, 33 to 1, 33 to 0), messages)
        AudioFocusListener(1, module).onAudioFocusChange(-1)
        // The listener's work runs in the module's runtime scope, so its children are joined
        // before pausedForFocus is read.
        runBlocking { module.getRuntime().scope.coroutineContext.job.children.forEach { it.join() } }
        assertTrue(module.pausedForFocus)
    }

    @Test
    fun preloadKeepsLocalAndRemoteBytes() {
        val file = File(app.cacheDir, "a.mp3").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("remote"))
            val remote = source(server.url("/s.mp3").toString()).apply { headers = mapOf("X-Token" to "t") }
            // A local path, a server URL and a null uri go through the same task; the asserts
            // check the bytes kept under the path and the URL, and that the custom header reached
            // the server.
            runBlocking { listOf(source(file.path), remote, source(null)).forEach { AudioTask(0, module)(arrayOf(it)) } }
            assertArrayEquals(byteArrayOf(1, 2, 3), AudioModule.preloaded[file.path])
            assertEquals("remote", String(AudioModule.preloaded[remote.uri]!!))
            assertEquals("t", server.takeRequest().getHeader("X-Token"))
        }
    }

    @Test
    fun recordingIsRefusedWithoutPermissionAndPreparedWithIt() {
        val recorder = AudioRecorder(app)
        val args = arrayOf<Any?>(recorder, RecordingOptions())
        // Robolectric denies RECORD_AUDIO until it is granted, so the first call must throw and
        // the second prepares the recorder.
        assertThrows(SecurityException::class.java) { runBlocking { AudioTask(1, module)(args) } }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        runBlocking { AudioTask(1, module)(args) }
        assertNotNull(recorder.recorder)
    }

    @Test
    fun playlistEditsKeepEngineAlignedAndReportEmpty() {
        val engine = PlayerEngine()
        val playlist = AudioPlaylist({ MediaSourceItem(it.uri!!) }, engine)
        // Inserting b at 0, a at 0 and c at 2 gives a, b, c; x at index 4, past the end of three
        // items, leaves the list unchanged.
        listOf("b" to 0, "a" to 0, "c" to 2, "x" to 4).forEach { PlaylistOperation(playlist, source(it.first), it.second).invoke() }
        assertEquals(listOf("a", "b", "c"), engine.sources.map { it.uri })
        assertEquals(3, playlist.status["trackCount"])
        PlaylistOperation(playlist, 1, module, 1).invoke()
        assertEquals(listOf("a", "c"), playlist.F.map { it.uri })
        assertEquals(listOf("a", "c"), engine.sources.map { it.uri })
        playlist.t = true
        // The first removal empties the list and the second finds nothing to remove, yet only one
        // onPlaylistEmpty event is expected.
        repeat(2) { PlaylistOperation(playlist, 0, module, 1).invoke() }
        assertEquals(listOf(false, 0, listOf("onPlaylistEmpty")), listOf(playlist.t, playlist.status["trackCount"], events))
    }

    @Test
    fun streamFileRecordsRoundTripWithDefaults() {
        val options = JSValues.fill(AudioStreamFileRecordingOptions::class.java, mapOf("uri" to "file:/r.wav", "directory" to "cache"))
        // Fields missing from the map come back with defaults, format wav here and uri null,
        // encoding float32, sampleRate 0 and duration 0.0 below; the Int size 10 comes back as the
        // Long 10.
        assertEquals(mapOf("uri" to "file:/r.wav", "directory" to "cache", "format" to "wav"), JSValues.toJs(options))
        val result = JSValues.fill(AudioStreamFileRecordingResult::class.java, mapOf("channels" to 2, "size" to 10))
        val expected = mapOf("uri" to null, "channels" to 2, "encoding" to "float32", "sampleRate" to 0, "size" to 10L, "duration" to 0.0)
        assertEquals(expected, JSValues.toJs(result))
    }
}
