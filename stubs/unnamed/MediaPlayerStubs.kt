/*
 * Stand-in for the media player library behind Expo's audio module: audio focus manager, player
 * message handler, playlist engine and sources, data sources read through ByteReader and their
 * I/O failures, and its log helper.
 */
package unnamed

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Message
import android.util.Log
import expo.modules.audio.AudioSource
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class AudioAttrs(@JvmField val contentType: Int)

class AudioFocusManager(private val audioManager: AudioManager, @JvmField var player: PlayerInternal?) {
    @JvmField
    var audioAttributes: AudioAttrs? = null
    @JvmField
    val listener = AudioFocusListener(0, this)
    var focusState = 0
        private set

    fun setFocusState(state: Int) {
        focusState = state
    }

    fun abandonFocus() {
        // Gives up focus through the deprecated call even when no focus is held, whereas the
        // library's focus manager gives up only focus it holds and uses AudioFocusRequest from
        // Android 8.
        audioManager.abandonAudioFocus(listener)
    }
}

class PlayerInternal(@JvmField val playbackHandler: MessageHandler)

class MessageHandler(@JvmField val handler: Handler) {
    companion object {
        @JvmStatic
        fun obtainPending() = PendingMessage()
    }
}

class PendingMessage {
    @JvmField
    var message: Message? = null

    fun sendToTarget() {
        message!!.sendToTarget()
        message = null
    }
}

object Logs {
    @JvmStatic
    fun warnWithValue(text: String, value: Int, tag: String) {
        Log.w(tag, text + value)
    }
}

class MediaSourceItem(val uri: String)

fun interface SourceResolver {
    fun invoke(source: AudioSource): MediaSourceItem?
}

class PlayerEngine {
    val sources = ArrayList<MediaSourceItem>()

    fun addSources(index: Int, items: List<MediaSourceItem>) {
        sources.addAll(index, items)
    }

    fun removeSource(index: Int) {
        sources.removeAt(index)
    }
}

class ReadException(message: String?, cause: Throwable? = null) : IOException(message, cause)
class SourceException(message: String?, cause: Throwable? = null) : IOException(message, cause)
class StreamException(message: String?, cause: Throwable? = null) : IOException(message, cause)
class TransferException(message: String?, cause: Throwable? = null) : IOException(message, cause)
class InputException(message: String?, cause: Throwable? = null) : IOException(message, cause)
class ChannelException(message: String?, cause: Throwable? = null) : IOException(message, cause)

interface DataSourceFactory {
    fun open(uri: String): ByteReader
}

/** Reads a stream to its end (returns -1 there) and closes it. */
class StreamByteReader(private val input: InputStream) : ByteReader {
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val count = try {
            input.read(buffer, offset, length)
        } catch (e: IOException) {
            input.close()
            throw ReadException(e.message, e)
        }
        if (count < 0) input.close()
        return count
    }
}

class HttpDataSourceFactory(private val headers: Map<String, String>) : DataSourceFactory {
    override fun open(uri: String): ByteReader {
        val connection = URL(uri).openConnection() as HttpURLConnection
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        // No timeouts are set, so HttpURLConnection's default of zero waits indefinitely, whereas
        // the library's default HTTP source uses 8-second connect and read timeouts.
        val code = connection.responseCode
        // A non-2xx reply gives a plain SourceException, whereas the library's HTTP source throws
        // InvalidResponseCodeException, which keeps the response code.
        if (code !in 200..299) throw SourceException("HTTP " + code + " for " + uri)
        return StreamByteReader(connection.inputStream)
    }
}

class LocalDataSourceFactory(private val context: Context) : DataSourceFactory {
    override fun open(uri: String): ByteReader {
        val parsed = Uri.parse(uri)
        val input = try {
            if (parsed.scheme == null || parsed.scheme == "file") FileInputStream(parsed.path) else context.contentResolver.openInputStream(parsed)
        } catch (e: IOException) {
            throw SourceException(e.message, e)
        } ?: throw SourceException("Cannot open " + uri)
        return StreamByteReader(input)
    }
}
