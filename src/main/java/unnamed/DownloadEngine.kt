/*
 * The download engine's own types: the options, the results of an attempt, of the lane race and
 * of the whole download, the error family, the shared state of a segmented download, the HTTP
 * header rules, and the blocks the engine runs in its scopes (lanes, probe, segment workers).
 */
package unnamed

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.BiFunction
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Response
import kotlin.coroutines.resumeWithException

typealias DownloadPool = DvbSubtitleDecoder
typealias Downloader = DvbSubtitleDecoder
typealias DownloadSource = DvbSubtitleDecoder
typealias DownloadOptions = DownloadRequest
typealias DownloadProgressCallback = (Long, Long) -> Unit
typealias DownloadException = DownloadError
typealias FatalDownloadException = DownloadError
typealias StreamToFile = HttpDownloadTask
typealias SegmentFile = AtomicFileWriter
typealias OutputSink = AtomicFileWriter
typealias ObjectBox = DownloadState
typealias LongBox = ErrorHolder
typealias IntBox = Counter
typealias FlagBox = CommitState
typealias Segment = ChunkSlot
typealias SegmentTask = Chunk
typealias SegmentQueue = java.util.ArrayDeque<Int>
typealias DownloadConfig = RangeInfo
typealias ResourceValidator = RangeInfo
typealias AttemptSuccess = CompletedDownload
typealias AttemptSegments = RangedDownload
typealias AttemptCompletedWithStatus = RangedDownload
typealias AttemptFailure = FailureResult
typealias DownloadSucceeded = ScopedSuccess
typealias DownloadFinishedWithStatus = ScopedSegments
typealias DownloadFailed = ScopedFailure

/** Options of one download, in the order JavaScript gives them. */
class DownloadRequest(
    downloadId: String?,
    expectedSizeHint: Long?,
    maxConnections: Int,
    chunkSize: Long,
    minSegmentedSize: Long,
    val maxAttempts: Int,
    preferWarmLane: Boolean,
    hedgeDelayMs: Long,
    stallTimeoutMs: Long,
    val totalTimeoutMs: Long,
    requireHTTPS: Boolean,
    val userAgent: String?,
    expectedSha256: String?,
    @JvmField val maxBytes: Long = 2L shl 30,
    val maxRedirects: Int = 5,
) {
    val id = downloadId
    @JvmField val expectedSize = expectedSizeHint
    val parallelism = maxConnections
    val segmentSize = chunkSize
    val segmentThreshold = minSegmentedSize
    @JvmField val rangeThreshold = minSegmentedSize
    val allowResume = preferWarmLane
    val progressIntervalMs = hedgeDelayMs
    val requestTimeoutMs = stallTimeoutMs
    @JvmField val timeout = totalTimeoutMs
    val httpsOnly = requireHTTPS
    val checksum = expectedSha256
    val bufferBytes get() = maxBytes

    /** Waits the hedge delay, then asks the race to start the fallback lane. */
    suspend fun scheduleFallbackSignal(feed: SendChannel<AttemptEvent>) {
        delay(progressIntervalMs)
        feed.send(StartFallbackEvent)
    }
}

/** The final result of a download. */
class DownloadResult(
    val file: File,
    val url: String,
    val bytesWritten: Long,
    val totalBytes: Long,
    val attempts: Int,
    val segmented: Boolean,
    val resumed: Boolean,
)

sealed class AttemptOutcome
class CompletedDownload(val url: HttpUrl, val bytes: Long) : AttemptOutcome()
class RangedDownload(val url: HttpUrl, val size: Long, val validator: RangeInfo) : AttemptOutcome()
class FailureResult(val message: String, val retryable: Boolean) : AttemptOutcome()

sealed class ScopedOutcome
class ScopedSuccess(val url: HttpUrl, val bytes: Long, val attempts: Int, val resumed: Boolean) : ScopedOutcome()
class ScopedSegments(val url: HttpUrl, val size: Long, val validator: RangeInfo) : ScopedOutcome()
class ScopedFailure(val message: String, val retryable: Boolean) : ScopedOutcome()

sealed class AttemptEvent
object StartFallbackEvent : AttemptEvent()
class PrimaryResultEvent(val result: Result<AttemptOutcome>) : AttemptEvent()
class FallbackResultEvent(val result: Result<AttemptOutcome>) : AttemptEvent()

open class DownloadFailure(message: String) : RuntimeException(message)

/** A download error that no retry mends. */
open class DownloadError(message: String) : DownloadFailure(message) {
    constructor(status: Int) : this("HTTP $status")
    constructor(attempts: Int, message: String) : this(message)
    constructor(text: String, code: Int) : this(if (code == 3) "Invalid or disallowed URL: $text" else text)
    constructor(cap: Long, size: Long) : this("Download exceeds the size limit: $size > $cap bytes")
    constructor(from: String, to: String) : this("Invalid redirect from $from to $to")
}

class DownloadTimeoutException(message: String) : DownloadError(message)

/** ETag or Last-Modified validator of a ranged download; [header] is sent as If-Range. */
sealed class RangeInfo(val header: String)
class ETagConfig(val etag: String) : RangeInfo(etag)
class LastModifiedConfig(val lastModified: String) : RangeInfo(lastModified)

/** A parsed `bytes first-last/length` Content-Range: [total] is the first byte, [size] the length. */
class ValidContentRange(val total: Long, val size: Long)

class DownloadState(flag: Boolean) {
    @Volatile
    var error: Throwable? = null
}

class ErrorHolder {
    var value = 0L
}

class Counter {
    var value = 0
}

class CommitState {
    @JvmField
    var committed = false
}

/** One segment of a ranged download: [start] is the next unwritten offset; state counts its workers. */
class ChunkSlot(val end: Long, var start: Long, val index: Int) {
    var state = 0
    fun isComplete() = start > end
    fun isDone() = isComplete()
}

class Chunk(val index: Int, val end: Long, val start: Long, hedge: Boolean)

/** Header parsing shared by the stream and segment writers. */
object ErrorLogger {
    private val contentRange = Regex("bytes\\s+(\\d+)-(\\d+)/(\\d+)")
    private val strongEtag = Regex("\"[^\"]*\"")

    @JvmStatic
    fun hasBody(response: Response) = response.request.method != "HEAD" && response.code != 204 && response.code != 304

    @JvmStatic
    fun parseLongOrNull(text: String) = text.toLongOrNull()?.takeIf { it >= 0 }

    @JvmStatic
    fun rangeInfo(response: Response): RangeInfo? {
        val etag = response.headers["ETag"]?.trim()
        if (etag != null && isValidEtag(etag)) return ETagConfig(etag)
        val lastModified = response.headers["Last-Modified"]?.trim()
        return if (lastModified != null && parseDate(lastModified) != null) LastModifiedConfig(lastModified) else null
    }

    fun isValidEtag(etag: String) = strongEtag.matches(etag)

    fun parseContentRange(value: String?): ValidContentRange? {
        val match = contentRange.matchEntire(value?.trim() ?: return null) ?: return null
        val (first, last, length) = match.destructured.toList().map { it.toLongOrNull() ?: return null }
        return if (first <= last && last < length) ValidContentRange(first, length) else null
    }

    /** An HTTP date in epoch seconds. */
    fun parseDate(text: String) = try {
        ZonedDateTime.parse(text, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond()
    } catch (e: Exception) {
        null
    }

    fun parseSeconds(text: String) = parseLongOrNull(text)
}

object RetryRules {
    /** Headers dropped when a redirect leaves the origin. */
    val STRIPPED_HEADERS = listOf("Authorization", "Cookie", "Proxy-Authorization", "If-Range")

    fun isRetryable(e: Throwable) = e is IOException

    fun isTransient(e: Throwable) = e is InterruptedIOException || e is SocketException || e is EOFException
}

class ResponseHandle(val call: Call, val response: Response, val url: HttpUrl)

/** A client of its own with its dispatcher and pool, released by [close]. */
class ClientBundle(val client: OkHttpClient, private val dispatcher: Dispatcher, private val pool: ConnectionPool, kind: Int) {
    fun close() {
        dispatcher.cancelAll()
        pool.evictAll()
    }
}

class CallCanceller(kind: Int, private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = call.cancel()
}

class ResumeCallback(private val waiter: CancellableContinuation<Any?>, kind: Int) : Callback {
    override fun onResponse(call: Call, response: Response) = waiter.resume(response) { _, _, _ -> response.close() }

    override fun onFailure(call: Call, e: IOException) = waiter.resumeWithException(e)
}

class TokenMatcher(val token: Long)

/** Drops a registry entry only while it still belongs to the job that registered it. */
class EntryRemover(private val matcher: TokenMatcher, kind: Int) : BiFunction<String, Pair<Long, Any?>, Pair<Long, Any?>?> {
    override fun apply(key: String, entry: Pair<Long, Any?>) = if (entry.first == matcher.token) null else entry
}

class CompletionWaiter(kind: Int, completion: Any?, private val job: Job) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope) = job.join()
}

/** Runs a download, then checks its SHA-256. */
class DownloadTask(
    private val decoder: DvbSubtitleDecoder,
    private val url: HttpUrl,
    private val file: File,
    private val options: DownloadRequest,
    private val callback: DownloadProgressCallback?,
    completion: Any?,
    kind: Int,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val result = DvbSubtitleDecoder.download(decoder, url, file, options, callback)
        DvbSubtitleDecoder.verifyChecksum(decoder, file, options.checksum)
        return result
    }
}

/** Hands the response and its final URL to [block]; the call is cancelled when the scope is. */
class ResponseScope(private val handle: ResponseHandle, private val block: (Any?, Any?, Any?) -> Any?, completion: Any?) :
    suspend (CoroutineScope) -> Any? {
    @OptIn(InternalCoroutinesApi::class)
    override suspend fun invoke(scope: CoroutineScope): Any? {
        val canceller = scope.coroutineContext.job.invokeOnCompletion(onCancelling = true) { handle.call.cancel() }
        try {
            return handle.response.use { response ->
                suspendCoroutineUninterceptedOrReturn { continuation -> block.invoke(response, handle.url, continuation) }
            }
        } finally {
            canceller.dispose()
        }
    }
}

/** Reads the `bytes=0-0` probe: (final URL, size, validator) when ranges can be used, else null. */
class ProbeReader(options: DownloadRequest, completion: Any?) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(response: Any?, url: Any?, completion: Any?): Any? {
        response as Response
        if (response.code != 206) return null
        val range = ErrorLogger.parseContentRange(response.headers["Content-Range"]) ?: return null
        val validator = ErrorLogger.rangeInfo(response) ?: return null
        return if (range.total == 0L) Triple(url, range.size, validator) else null
    }
}

/** Runs the race of the primary and fallback lanes for one single-stream attempt. */
class SingleAttempt(
    private val cancelled: AtomicBoolean,
    private val decoder: DvbSubtitleDecoder,
    private val url: HttpUrl,
    private val file: File,
    private val options: DownloadRequest,
    private val deadline: Long,
    private val onProgress: ((Long, Long) -> Unit)?,
    completion: Any?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? =
        DownloadRetryCoroutine.run(scope, decoder, url, file, options, deadline, cancelled) { written, total ->
            onProgress?.invoke(written, total ?: -1L)
        }
}

/** The primary lane: the warm shared client when preferred, reporting progress. */
suspend fun DvbSubtitleDecoder.downloadPrimary(
    feed: SendChannel<AttemptEvent>, url: HttpUrl, file: File, options: DownloadRequest, deadline: Long,
    cancelled: AtomicBoolean, onProgress: (Long, Long?) -> Unit,
) {
    val result = runCatching {
        attemptDownload(url, file, options, options.allowResume, true, deadline, cancelled) { written, total -> onProgress(written, total) }
    }
    feed.send(PrimaryResultEvent(result.map { it as AttemptOutcome }))
}

/** The fallback lane: a fresh client of its own. */
suspend fun DvbSubtitleDecoder.downloadFallback(
    feed: SendChannel<AttemptEvent>, url: HttpUrl, file: File, options: DownloadRequest, deadline: Long, cancelled: AtomicBoolean,
) {
    val result = runCatching { attemptDownload(url, file, options, false, true, deadline, cancelled, null) }
    feed.send(FallbackResultEvent(result.map { it as AttemptOutcome }))
}

/**
 * The segment workers of a ranged download: each takes the next segment, fetches its range with
 * If-Range and writes it; an unfinished segment goes back to the queue, a fatal error is recorded
 * under the lock and stops every worker.
 */
class ParallelFetch(
    private val workers: Int,
    private val decoder: DvbSubtitleDecoder,
    private val options: DownloadRequest,
    private val deadline: Long,
    private val lock: Any,
    private val url: HttpUrl,
    private val validator: RangeInfo?,
    private val failure: DownloadState,
    private val completed: Counter,
    private val total: Int,
    private val pending: SegmentQueue,
    private val segments: Array<ChunkSlot>,
    private val hedges: Counter,
    private val cursor: Counter,
    private val size: Long,
    private val locks: Array<Any>,
    private val sink: AtomicFileWriter,
    private val onProgress: ((Long, Long) -> Unit)?,
    private val written: ErrorHolder,
    private val finished: AtomicInteger,
    private val reported: ErrorHolder,
    completion: Any?,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        List(workers) {
            scope.launch {
                val bundle = decoder.createClient(options.requestTimeoutMs)
                try {
                    work(bundle.client)
                } finally {
                    bundle.close()
                }
            }
        }.joinAll()
        return null
    }

    private suspend fun work(client: OkHttpClient) {
        while (true) {
            val task = DvbSubtitleDecoder.nextSegment(lock, failure, completed, total, pending, segments, cursor, hedges) ?: return
            var transient = false
            try {
                val range = "bytes=" + task.start + "-" + task.end
                val request = DvbSubtitleDecoder.buildRequest(url, options.userAgent, range, validator?.header)
                decoder.execute(client, request, options, deadline).response.use { response ->
                    ChunkWriteJob(
                        task, size, validator!!, decoder, deadline, options, lock, locks, failure, segments, sink,
                        onProgress, written, completed, finished, reported
                    ).run(response)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (!RetryRules.isRetryable(e)) {
                    synchronized(lock) {
                        if (failure.error == null) failure.error = e
                    }
                } else {
                    transient = true
                }
            } finally {
                synchronized(lock) {
                    val segment = segments[task.index]
                    segment.state--
                    if (!segment.isDone() && segment.state == 0) pending.add(task.index)
                }
            }
            // a requeued segment is fetched again after a pause, as whole attempts are
            if (transient) delay(300L)
        }
    }
}
