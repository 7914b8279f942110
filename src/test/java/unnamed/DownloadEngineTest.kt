/*
 * Tests DownloadPool.start end to end against a local MockWebServer. They cover plain and
 * segmented range downloads, hedged and raced lanes, retries, redirects, size, time and redirect
 * limits, checksums, cancellation by id and URL policy. serve installs a dispatcher that numbers
 * every request, and ranged mimics a server that honours Range and returns a per-segment ETag.
 * failure checks that a failed download leaves nothing behind in the output directory. Requests
 * are inspected afterwards through takeRequest, in arrival order.
 */
package unnamed

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val server = MockWebServer()
    /**
     * The seed makes every run see the same 307200 bytes, and that size appears in the size-limit
     * message below.
     */
    private val data = Random(7).nextBytes(300 * 1024)
    /**
     * Counts every request the dispatcher sees, across all downloads of a test.
     */
    private val requests = AtomicInteger()
    /**
     * One pool is shared by all downloads within a test, which the warm-lane and cancel-by-id
     * tests rely on.
     */
    private val pool = DownloadPool(4)
    /**
     * Lazy, because the TemporaryFolder root is only available once the rule has run.
     */
    private val file by lazy { File(tmp.root, "dl/out.bin") }

    @After
    fun stop() = server.shutdown()

    /**
     * Builds a positional request with the 64 KiB and 128 KiB figures fixed. Giving a size tells
     * the engine the length in advance, which the segmented tests pass.
     */
    private fun options(id: String? = null, size: Long? = null, hedge: Long = 5000, sha: String? = null, https: Boolean = false) =
        DownloadRequest(id, size, 4, 64 * 1024, 128 * 1024, 3, true, hedge, 3000, 20_000, https, "test", sha)

    /**
     * Installs the handler, which receives the 1-based running request number, then starts the
     * server on an ephemeral loopback port and returns the /f URL. It can run only once per
     * server, before any request.
     */
    private fun serve(handler: (RecordedRequest, Int) -> MockResponse): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handler(request, requests.incrementAndGet())
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/f").toString()
    }

    private fun ok() = MockResponse().setBody(Buffer().write(data))

    /**
     * Without a Range header, returns the whole body and advertises byte ranges. With bytes=a-b,
     * returns 206 and the inclusive slice; for example, bytes=65536-131071 gives 65536 bytes,
     * Content-Range bytes 65536-131071/307200 and the ETag chosen for start 65536.
     */
    private fun ranged(request: RecordedRequest, etag: (Int) -> String = { "\"v1\"" }): MockResponse {
        val range = request.getHeader("Range") ?: return ok().addHeader("Accept-Ranges", "bytes")
        val (start, end) = range.removePrefix("bytes=").split("-").map { it.toInt() }
        return MockResponse().setResponseCode(206).addHeader("ETag", etag(start))
            .addHeader("Content-Range", "bytes $start-$end/${data.size}").setBody(Buffer().write(data, start, end - start + 1))
    }

    private fun download(url: String, options: DownloadRequest) =
        runBlocking { pool.start(url, file.path, options, null) } as DownloadResult

    /**
     * Expects the download to throw, then checks that neither out.bin nor any partial file is left
     * in its directory. The final throw only satisfies the Throwable return type after fail.
     */
    private fun failure(url: String, options: DownloadRequest): Throwable {
        try {
            download(url, options)
        } catch (e: Throwable) {
            assertFalse(file.exists())
            assertEquals(0, file.parentFile?.list()?.size ?: 0)
            return e
        }
        fail("download succeeded")
        throw AssertionError()
    }

    @Test
    fun plainDownloadWritesTheBody() {
        val result = download(serve { _, _ -> ok() }, options())
        assertArrayEquals(data, file.readBytes())
        assertEquals(data.size.toLong(), result.bytesWritten)
        // No temporary or part file remains next to the result.
        assertEquals(listOf("out.bin"), file.parentFile!!.list()!!.toList())
    }

    @Test
    fun segmentedDownloadUsesRangesWithIfRange() {
        val busy = AtomicBoolean(true)
        val url = serve { request, _ ->
            // one segment meets a transient status first and is fetched again
            if (request.getHeader("Range") == "bytes=65536-131071" && busy.getAndSet(false)) {
                MockResponse().setResponseCode(503).addHeader("Retry-After", "0")
            } else {
                ranged(request)
            }
        }
        val result = download(url, options(size = data.size.toLong()))
        assertArrayEquals(data, file.readBytes())
        assertTrue(result.segmented)
        // The engine first probes with a one-byte range, then fetches segments with the probe's
        // ETag in If-Range.
        assertEquals("bytes=0-0", server.takeRequest().getHeader("Range"))
        val segment = server.takeRequest()
        assertEquals("\"v1\"", segment.getHeader("If-Range"))
        // The count covers the probe, five 64 KiB segments (307200 / 65536 rounds up to 5) and the
        // one retried segment, which makes 7 requests.
        assertTrue(requests.get() >= 7)
    }

    @Test
    fun slowSegmentIsHedged() {
        val stalled = AtomicBoolean(true)
        val url = serve { request, _ ->
            // the first fetch of segment 0 would take a minute, past the total timeout; a hedged fetch finishes it
            val response = ranged(request)
            // At 1024 bytes per second, the 65536-byte segment would take 64 seconds.
            if (request.getHeader("Range") == "bytes=0-65535" && stalled.getAndSet(false)) response.throttleBody(1024, 1, TimeUnit.SECONDS) else response
        }
        download(url, options(size = data.size.toLong()))
        assertArrayEquals(data, file.readBytes())
    }

    @Test
    fun stalledPrimaryLosesToTheFallback() {
        // the primary (warm) lane reuses the first download's connection and stalls there; the fallback opens a new one
        val url = serve { request, _ -> if (request.sequenceNumber > 0) ok().throttleBody(1024, 1, TimeUnit.SECONDS) else ok() }
        download(url, options())
        // A 200 ms hedge delay lets the fallback lane start and win; the result then reports
        // resumed and two attempts.
        val result = download(url, options(hedge = 200))
        assertArrayEquals(data, file.readBytes())
        assertTrue(result.resumed)
        assertEquals(2, result.attempts)
        assertEquals(listOf("out.bin"), file.parentFile!!.list()!!.toList())
    }

    @Test
    fun laneCancelledForACommittedSiblingEndsTheRaceWhenNoLaneIsLeft() {
        val url = serve { _, _ -> ok() }.toHttpUrl()
        // the flag says a sibling lane already committed, so the primary stops; the fallback is never started
        val outcome = runBlocking {
            withTimeout(10_000) {
                // The flag starts out true, and withTimeout keeps a hang from blocking the test
                // run.
                coroutineScope { DownloadRetryCoroutine.run(this, pool, url, file, options(), Long.MAX_VALUE, AtomicBoolean(true)) { _, _ -> } }
            }
        }
        assertTrue(outcome is ScopedFailure)
    }

    @Test
    fun truncatingToZeroEmptiesThePartFile() {
        val sink = SegmentFile(file)
        // Writes 100 bytes; truncate2 with 0 then leaves the file empty, so finish reports 0
        // bytes.
        sink.writeAt(0, data, 0, 100)
        sink.truncate2(0, 100)
        assertEquals(0L, sink.finish(0L, file))
        assertEquals(0L, file.length())
    }

    @Test
    fun transientStatusIsRetried() {
        // The first two requests get 503 and the third succeeds; the result reports 2 attempts for
        // these 3 requests.
        val url = serve { _, n -> if (n <= 2) MockResponse().setResponseCode(503) else ok() }
        val result = download(url, options())
        assertArrayEquals(data, file.readBytes())
        assertEquals(3, requests.get())
        assertEquals(2, result.attempts)
    }

    @Test
    fun redirectChainIsFollowed() {
        val url = serve { request, _ ->
            when (request.path) {
                "/f" -> MockResponse().setResponseCode(302).addHeader("Location", "/g")
                "/g" -> MockResponse().setResponseCode(301).addHeader("Location", server.url("/h"))
                else -> ok()
            }
        }
        // The relative Location /g is resolved against /f, and the next hop is an absolute URL.
        val result = download(url, options())
        assertArrayEquals(data, file.readBytes())
        // The result reports the final URL after all redirects.
        assertTrue(result.url.endsWith("/h"))
    }

    @Test
    fun limitsFailTheDownload() {
        val url = serve { request, _ ->
            when (request.path) {
                "/f" -> MockResponse().setResponseCode(302).addHeader("Location", "/g")
                "/g" -> MockResponse().setResponseCode(302).addHeader("Location", "/big")
                "/big" -> ok()
                else -> ok().throttleBody(1024, 1, TimeUnit.SECONDS)
            }
        }
        // Builds a request in which only the total timeout, the size cap and the redirect limit
        // vary.
        fun limits(timeout: Long = 20_000, cap: Long = 1L shl 30, redirects: Int = 5) =
            DownloadRequest(null, null, 4, 65536, 131072, 1, true, 5000, 3000, timeout, false, null, null, cap, redirects)
        // The chain /f to /g to /big needs two redirects, so a limit of 1 fails.
        assertEquals("Too many HTTP redirects (limit: 1)", failure(url, limits(redirects = 1)).message)
        // The full 307200-byte body exceeds a 1000-byte cap.
        assertEquals("Download exceeds the size limit: 307200 > 1000 bytes", failure(server.url("/big").toString(), limits(cap = 1000)).message)
        // /slow is throttled to 1024 bytes per second, far past a 500 ms total timeout.
        assertTrue(failure(server.url("/slow").toString(), limits(timeout = 500)) is DownloadTimeoutException)
    }

    @Test
    fun notFoundFailsAtOnce() {
        val error = failure(serve { _, _ -> MockResponse().setResponseCode(404) }, options())
        assertEquals("HTTP 404", error.message)
        // A 404 is not retried, so exactly one request is made.
        assertEquals(1, requests.get())
    }

    @Test
    fun checksumMismatchDeletesTheFile() {
        val digest = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
        val url = serve { _, _ -> ok() }
        // The expected digest is given in upper case and still accepted, so hex case does not
        // matter.
        download(url, options(sha = digest.uppercase()))
        assertArrayEquals(data, file.readBytes())
        // A wrong digest fails the download, and failure confirms the file is gone.
        val error = failure(url, options(sha = "0".repeat(64)))
        assertTrue(error.message!!.startsWith("SHA-256 mismatch"))
    }

    @Test
    fun validatorDriftInOneSegmentFails() {
        // Only the segment starting at 131072 reports a different ETag.
        val url = serve { request, _ -> ranged(request) { start -> if (start == 131072) "\"v2\"" else "\"v1\"" } }
        val error = failure(url, options(size = data.size.toLong()))
        assertTrue(error is DownloadError)
        assertEquals("Segmented validator or Content-Range drift", error.message)
    }

    @Test
    fun cancelByIdStopsTheDownload() {
        val url = serve { _, _ -> ok().throttleBody(1024, 1, TimeUnit.SECONDS) }
        runBlocking {
            // Each job runs on the IO dispatcher with its failure captured, so a cancellation is
            // read from the result instead of ending runBlocking.
            fun launchJob() = async(Dispatchers.IO) { runCatching { pool.start(url, file.path, options(id = "job"), null) } }
            val older = launchJob()
            // Waits until the older job's request has arrived, so that job is running before the
            // newer one takes the same id.
            server.takeRequest(5, TimeUnit.SECONDS)
            // a newer job under the same id replaces the older one, whose cleanup leaves the newer registered
            val newer = launchJob()
            assertTrue(older.await().exceptionOrNull() is CancellationException)
            server.takeRequest(5, TimeUnit.SECONDS)
            // Cancelling by id reaches the newer job, which shows it stayed registered.
            assertTrue(pool.cancel("job"))
            assertTrue(newer.await().exceptionOrNull() is CancellationException)
        }
        // Once both jobs are done, the id is no longer registered.
        assertFalse(pool.cancel("job"))
        assertFalse(file.exists())
    }

    @Test
    fun disallowedUrlsAreRefused() {
        // HTTPS is required here, but an http URL is given.
        assertTrue(failure("http://127.0.0.1:1/f", options(https = true)).message!!.startsWith("Invalid or disallowed URL"))
        // A URL carrying user info is refused.
        assertTrue(failure("http://user:pw@127.0.0.1:1/f", options()).message!!.startsWith("Invalid or disallowed URL"))
    }

    @Test
    fun crossOriginRedirectDropsIfRange() {
        val other = MockWebServer()
        other.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = ranged(request)
        }
        other.start(InetAddress.getByName("127.0.0.1"), 0)
        val url = serve { request, _ ->
            when {
                // The one-byte probe is answered directly by the first server.
                request.getHeader("Range") == "bytes=0-0" -> ranged(request)
                // Segment requests go from /f to /g on the same origin, and then from /g to the
                // other server.
                request.path == "/f" -> MockResponse().setResponseCode(307).addHeader("Location", "/g")
                else -> MockResponse().setResponseCode(307).addHeader("Location", other.url("/h"))
            }
        }
        download(url, options(size = data.size.toLong()))
        assertArrayEquals(data, file.readBytes())
        val sameOrigin = List(server.requestCount) { server.takeRequest() }.filter { it.path == "/g" }
        // Hops within the same origin keep If-Range.
        assertTrue(sameOrigin.isNotEmpty() && sameOrigin.all { it.getHeader("If-Range") == "\"v1\"" })
        val crossOrigin = List(other.requestCount) { other.takeRequest() }
        // After crossing origin, the Range header stays but If-Range is dropped.
        assertTrue(crossOrigin.isNotEmpty() && crossOrigin.all { it.getHeader("If-Range") == null && it.getHeader("Range") != null })
        other.shutdown()
    }
}
