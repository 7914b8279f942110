/*
 * Stand-in for Expo's audio module (expo.modules.audio part): sources, playlist, recorder and
 * recording options/enums as the app's audio files call them.
 */
package expo.modules.audio

import android.content.Context
import android.media.MediaRecorder
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.Enumerable
import java.io.File
import unnamed.PlayerEngine
import unnamed.SourceResolver

class AudioSource : Record {
    @Field
    var uri: String? = null
    @Field
    var headers: Map<String, String>? = null
}

class RecordingOptions : Record {
    @Field
    var extension: String = ".m4a"
    @Field
    var sampleRate: Int = 44100
    @Field
    var numberOfChannels: Int = 2
    @Field
    var bitRate: Int = 128000
}

enum class RecordingDirectory(val value: String) : Enumerable {
    CACHE("cache"),
    DOCUMENT("document")
}

enum class AudioStreamEncoding(val value: String) : Enumerable {
    PCM_16BIT("pcm16"),
    FLOAT32("float32")
}

/** Prepares a MediaRecorder writing to a new file in the cache directory. */
class AudioRecorder(private val context: Context) {
    var recorder: MediaRecorder? = null

    fun f0(options: RecordingOptions) {
        val file = File(context.cacheDir, "recording-" + System.nanoTime() + options.extension)
        val mediaRecorder = MediaRecorder()
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mediaRecorder.setAudioSamplingRate(options.sampleRate)
        mediaRecorder.setAudioChannels(options.numberOfChannels)
        mediaRecorder.setAudioEncodingBitRate(options.bitRate)
        mediaRecorder.setOutputFile(file.path)
        mediaRecorder.prepare()
        recorder = mediaRecorder
    }
}

/** A playlist: F holds the sources, o the engine at the same positions, P resolves media sources. */
class AudioPlaylist(@JvmField var P: SourceResolver?, @JvmField val o: PlayerEngine) {
    @JvmField
    val F: MutableList<AudioSource> = ArrayList()
    @JvmField
    var t = false
    var status: Map<String, Any?> = emptyMap()

    fun q0(): Int = F.size

    fun m0(update: Map<String, Any?>) {
        status = status + update
    }
}
