/*
 * Stand-in for Expo's audio module (unnamed part): the module itself (focus handling, playlist
 * callback, data-source factories, recording permission) and its coroutine bodies.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

interface AudioFocusModule {
    fun getRuntime(): Runtime
    fun onFocusChange(focusChange: Int)
}

interface PlaylistCallback {
    fun onPlaylistEmpty()
}

class AudioModule : Module(), AudioFocusModule, PlaylistCallback {
    @Volatile
    var pausedForFocus = false

    /**
     * Only the name and one event are declared, so AppContext.call finds no function here. Expo's
     * real ExpoAudio module also declares its functions and its player and recorder classes.
     */
    override fun definition() = ModuleDefinition {
        Name("ExpoAudio")
        Events("onPlaylistEmpty")
    }

    override fun onFocusChange(focusChange: Int) {
        if (focusChange == 1) pausedForFocus = false else if (focusChange == -1 || focusChange == -2) pausedForFocus = true
    }

    override fun onPlaylistEmpty() {
        sendEvent("onPlaylistEmpty")
    }

    fun httpDataSourceFactory(headers: Map<String, String>?): DataSourceFactory = HttpDataSourceFactory(headers.orEmpty())

    companion object {
        /** Preloaded sources by URI. */
        val preloaded = ConcurrentHashMap<String, ByteArray>()

        @JvmStatic
        fun prepareRecorder(module: AudioModule) {
            val context: Context = module.requireContext()
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw SecurityException("Missing RECORD_AUDIO permission")
            }
        }
    }
}

class FocusChangeTask(private val focusChange: Int, private val module: AudioFocusModule, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        module.onFocusChange(focusChange)
    }
}

/** Reads a source in full through its factory and keeps its bytes in AudioModule.preloaded. */
class SourcePreloadTask(private val uri: String, private val factory: DataSourceFactory, completion: Continuation<*>?, arity: Int) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val reader = factory.open(uri)
        val out = java.io.ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val count = reader.read(buffer, 0, buffer.size)
            if (count < 0) break
            out.write(buffer, 0, count)
        }
        AudioModule.preloaded[uri] = out.toByteArray()
    }
}
