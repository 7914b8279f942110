/*
 * Downloads one byte range of a segmented download from a single HTTP response and writes it into
 * a shared sink at absolute offsets. A 206 reply is used only if its Content-Range and validator
 * match the recorded config. Its body is then streamed, clipped to the chunk's slot, and the
 * shared progress state is advanced under the shared lock. Retryable statuses wait a bounded
 * backoff and return normally, and any other status throws DownloadError.
 */
package unnamed

import java.io.EOFException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import okhttp3.Response

class ChunkWriteJob(
    private val chunk: Chunk,
    private val expectedSize: Long,
    private val config: DownloadConfig,
    private val downloader: Downloader,
    private val startTime: Long,
    private val request: DownloadRequest,
    private val lock: Any,
    private val buffers: Array<Any>,
    private val state: DownloadState,
    private val slots: Array<ChunkSlot>,
    private val sink: OutputSink,
    private val onProgress: ((Long, Long) -> Unit)?,
    private val downloadedHolder: ErrorHolder,
    private val counter: Counter,
    private val completed: AtomicInteger,
    private val lastReportHolder: ErrorHolder
) {
    suspend fun run(response: Response) {
        val code = response.code
        if (code == 206) {
            val contentRange = ErrorLogger.parseContentRange(response.headers.get("Content-Range"))
            // The parsed range must be a ValidContentRange whose total equals the chunk start and
            // whose size equals expectedSize; any mismatch ends the chunk with DownloadError code
            // 1.
            if (contentRange !is ValidContentRange || contentRange.total != chunk.start || contentRange.size != expectedSize) {
                throw DownloadError(1, "Segmented validator or Content-Range drift")
            }
            val eTag = response.headers.get("ETag")?.trim()
            val lastModified = response.headers.get("Last-Modified")?.trim()
            when (config) {
                is ETagConfig -> {
                    // An ETag validator requires a present, well-formed ETag equal to the recorded
                    // one, compared as the trimmed string.
                    if (eTag.isNullOrEmpty() || !ErrorLogger.isValidEtag(eTag) || eTag != config.etag) {
                        throw DownloadError(1, "Segmented validator or Content-Range drift")
                    }
                }
                is LastModifiedConfig -> {
                    if (lastModified.isNullOrEmpty()) {
                        throw DownloadError(1, "Segmented validator or Content-Range drift")
                    }
                    // Differing Last-Modified strings are still accepted when both parse to the
                    // same date, so only formatting differences are tolerated.
                    if (lastModified != config.lastModified) {
                        val newDate = ErrorLogger.parseDate(lastModified)
                        val oldDate = ErrorLogger.parseDate(config.lastModified)
                        if (newDate == null || newDate != oldDate) {
                            throw DownloadError(1, "Segmented validator or Content-Range drift")
                        }
                    }
                    // Under a Last-Modified validator, a reply carrying a well-formed ETag is
                    // rejected, while a missing or malformed one passes.
                    if (eTag.isNullOrEmpty() || !ErrorLogger.isValidEtag(eTag)) {
                        // valid
                    } else {
                        throw DownloadError(1, "Segmented validator or Content-Range drift")
                    }
                }
                else -> {
                    throw NoWhenBranchMatchedException()
                }
            }
            val body = response.body
            if (body == null) {
                ResultUtils.log("Missing 206 body")
            } else {
                val stream = body.byteStream()
                val data = ByteArray(32768)
                var pos = chunk.start
                while (pos <= chunk.end) {
                    // The timeout, cancellation and stop state are checked before every read; a
                    // recorded error or an already complete slot ends the loop without raising.
                    Downloader.checkDeadline(startTime, request.timeout)
                    if (!coroutineContext.isActive) {
                        throw CancellationException("Segmented worker cancelled")
                    }
                    val shouldContinue = synchronized(lock) {
                        state.error == null && !slots[chunk.index].isComplete()
                    }
                    if (!shouldContinue) break
                    val bytesRead = stream.read(data)
                    if (bytesRead < 0) break
                    if (bytesRead == 0) continue
                    // Chunks whose index maps to the same buffer object serialise their writes,
                    // and the buffer lock is always taken before the shared lock.
                    val buffer = buffers[chunk.index % buffers.size]
                    var writePos = -1L
                    var writeOff = 0
                    var writeLen = 0
                    synchronized(buffer) {
                        synchronized(lock) {
                            val slot = slots[chunk.index]
                            if (!slot.isComplete()) {
                                // The read span is clipped to the slot's unwritten range. Example:
                                // pos 1000, 500 bytes read, slot start 1200 and end 1399 give
                                // writePos 1200, writeEnd 1399, offset 200 and length 200.
                                writePos = maxOf(pos, slot.start)
                                val writeEnd = minOf(pos + bytesRead - 1, slot.end)
                                if (writePos <= writeEnd) {
                                    writeOff = (writePos - pos).toInt()
                                    writeLen = (writeEnd - writePos + 1).toInt()
                                } else {
                                    writePos = -1L
                                }
                            }
                        }
                        if (writePos >= 0 && writeLen > 0) {
                            sink.writeAt(writePos, data, writeOff, writeLen)
                            var progress = -1L
                            synchronized(lock) {
                                val slot = slots[chunk.index]
                                val endExcl = writePos + writeLen
                                val written = slot.start
                                // slot.start is the next unwritten offset and only moves forward,
                                // so a span that is already covered adds nothing to the shared
                                // total.
                                if (endExcl > written) {
                                    slot.start = endExcl
                                    downloadedHolder.value += endExcl - written
                                    if (slot.isComplete()) {
                                        counter.value++
                                        completed.incrementAndGet()
                                    }
                                    if (onProgress != null) {
                                        val now = System.nanoTime() / 1_000_000L
                                        // Progress is reported at most every 150 ms of monotonic
                                        // time, unless expectedSize is reached; the callback runs
                                        // outside the lock.
                                        if (now - lastReportHolder.value >= 150L || downloadedHolder.value >= expectedSize) {
                                            lastReportHolder.value = now
                                            progress = downloadedHolder.value
                                        }
                                    }
                                }
                            }
                            if (progress >= 0 && onProgress != null) {
                                onProgress.invoke(progress, expectedSize)
                            }
                        }
                        pos += bytesRead
                    }
                }
                // Stopping short of chunk.end is an error only when no shared error is recorded
                // and the slot is still incomplete, as when the stream ends early.
                if (pos <= chunk.end) {
                    val incomplete = synchronized(lock) {
                        state.error == null && !slots[chunk.index].isComplete()
                    }
                    if (incomplete) {
                        throw EOFException("Truncated 206 chunk ${chunk.index} at offset $pos/${chunk.end}")
                    }
                }
            }
        } else {
            // The statuses 429, 502, 503 and 504 and every other 5xx fall through to the backoff;
            // any other status, including a non-206 2xx, throws DownloadError with that code.
            if (code != 429 && code != 502 && code != 503 && code != 504) {
                if (code !in 500..599) {
                    throw DownloadError(code)
                }
            }
            val ra = response.headers.get("Retry-After")?.trim() ?: ""
            var backoffMs: Long? = null
            // Retry-After is read as seconds or as an HTTP date relative to now, with a negative
            // delta counted as zero, and either form is capped at 60 s.
            if (ra.isNotEmpty()) {
                val seconds = ErrorLogger.parseSeconds(ra)
                if (seconds != null) {
                    val ms = seconds * 1000
                    backoffMs = if (ms > 60000L) 60000L else ms
                } else {
                    val date = ErrorLogger.parseDate(ra)
                    if (date != null) {
                        val now = System.currentTimeMillis() / 1000
                        val delta = date - now
                        val deltaSec = if (delta < 0) 0L else delta
                        val ms = deltaSec * 1000
                        backoffMs = if (ms > 60000L) 60000L else ms
                    }
                }
            }
            val backoff = backoffMs ?: 500L
            // The sleep is capped again at 5 s and defaults to 500 ms when the header is absent or
            // unparsable. Example: Retry-After 10 gives 10000 ms, then 5000 ms.
            val delay = if (backoff > 5000L) 5000L else backoff
            delay(delay)
            ResultUtils.log("Transient HTTP ${response.code}")
        }
    }
}
