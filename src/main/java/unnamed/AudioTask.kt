/*
 * Runs one of two suspend audio jobs chosen by kind: kind 0 preloads an AudioSource on the IO
 * dispatcher, and any other kind prepares the module's recorder and then passes recording options
 * to it.
 */
package unnamed

import android.net.Uri
import expo.modules.audio.AudioRecorder
import expo.modules.audio.AudioSource
import expo.modules.audio.RecordingOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AudioTask(private val kind: Int, private val module: AudioModule) {

    /**
     * Kind 0 reads args[0] as the source; any other kind reads args[0] as the recorder and args[1]
     * as the options, and a wrong type fails the cast.
     */
    suspend operator fun invoke(args: Array<Any?>) {
        if (kind == 0) {
            loadSource(args[0] as AudioSource)
        } else {
            recordAudio(args[0], args[1])
        }
    }

    private suspend fun loadSource(source: AudioSource) {
        // A source with no URI is skipped without preloading.
        val uri = source.uri ?: return
        val scheme = Uri.parse(uri).scheme
        // Remote sources get a factory carrying the request headers, anything else a local one
        val dataSourceFactory = if (scheme == "http" || scheme == "https") {
            module.httpDataSourceFactory(source.headers)
        } else {
            LocalDataSourceFactory(module.requireContext())
        }
        withContext(Dispatchers.IO, SourcePreloadTask(uri, dataSourceFactory, null, 2))
    }

    private suspend fun recordAudio(recorder: Any?, options: Any?) {
        val recordingOptions = options as RecordingOptions
        val audioRecorder = recorder as AudioRecorder
        AudioModule.prepareRecorder(module)
        audioRecorder.f0(recordingOptions)
    }
}
