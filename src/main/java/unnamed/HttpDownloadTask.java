/*
 * Handles one HTTP response for a download. On status 200 it enforces the size limit, may hand off
 * to a ranged download, and otherwise streams the body into the sink in 32 KiB chunks. While
 * streaming it checks the deadline and cancellation before each read and reports progress. At the
 * end it races sibling lanes through the shared AtomicBoolean, so only one lane finishes the sink
 * into the target file. Statuses 429 and 5xx become FailureResult values and every other status
 * throws DownloadError.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.text.StringsKt;
import kotlinx.coroutines.JobKt;

public final class HttpDownloadTask extends CoroutineLambda implements Function3<Object, Object, Object, Object> {
    public Response response;
    public HttpUrl url;
    public final DownloadRequest request;
    public final boolean allowRanges;
    public final DvbSubtitleDecoder deadline;
    public final long startTime;
    /**
     * Shared between competing lanes; when null there is no race, so the cancellation check and
     * the commit step both skip it.
     */
    public final AtomicBoolean siblingCommitted;
    public final AtomicFileWriter sink;
    public final Function2 progressListener;
    public final File targetFile;
    public final CommitState commitState;

    public HttpDownloadTask(DownloadRequest downloadRequest, boolean allowRanges, DvbSubtitleDecoder deadline, long startTime, AtomicBoolean siblingCommitted, AtomicFileWriter sink, Function2 progressListener, File targetFile, CommitState commitState, Continuation continuation) {
        super(3, continuation);
        this.request = downloadRequest;
        this.allowRanges = allowRanges;
        this.deadline = deadline;
        this.startTime = startTime;
        this.siblingCommitted = siblingCommitted;
        this.sink = sink;
        this.progressListener = progressListener;
        this.targetFile = targetFile;
        this.commitState = commitState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        CommitState state = this.commitState;
        // Each invocation gets a fresh instance, so response and url belong to that call only;
        // obj3 is the continuation passed to the coroutine frame.
        HttpDownloadTask task = new HttpDownloadTask(this.request, this.allowRanges, this.deadline, this.startTime, this.siblingCommitted, this.sink, this.progressListener, this.targetFile, state, (Continuation) obj3);
        task.response = (Response) obj;
        task.url = (HttpUrl) obj2;
        return task.invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            Response response = this.response;
            HttpUrl url = this.url;
            // Rethrows if the coroutine was resumed with a failure result, before any response
            // data is used.
            ResultUtils.throwOnFailure(obj);
            int code = response.code();
            Headers headers = response.headers();
            if (code == 200) {
                Long contentLength;
                if (ErrorLogger.hasBody(response)) {
                    String header = headers.get("Content-Length");
                    String trimmed = header != null ? StringsKt.trim(header).toString() : null;
                    contentLength = ErrorLogger.parseLongOrNull(trimmed == null ? "" : trimmed);
                } else {
                    contentLength = null;
                }
                DownloadRequest downloadRequest = this.request;
                if (contentLength != null) {
                    long maxBytes = downloadRequest.maxBytes;
                    // Rejects early, before any body bytes are read: with maxBytes 1000 and
                    // Content-Length 1500 this throws DownloadError(1000, 1500).
                    if (contentLength.longValue() > maxBytes) {
                        throw new DownloadError(maxBytes, contentLength.longValue());
                    }
                }
                // Ranged download needs all of these: ranges allowed, a known length of at least
                // rangeThreshold, the server advertising "bytes", and a non-null RangeInfo. If any
                // is missing, the code falls through to a single stream.
                if (this.allowRanges && contentLength != null && contentLength >= downloadRequest.rangeThreshold) {
                    String acceptRanges = headers.get("Accept-Ranges");
                    if (acceptRanges != null && acceptRanges.equalsIgnoreCase("bytes")) {
                        RangeInfo range = ErrorLogger.rangeInfo(response);
                        if (range != null) {
                            return new RangedDownload(url, contentLength, range);
                        }
                    }
                }
                ResponseBody body = response.body();
                if (body == null) {
                    return new FailureResult("Empty response body", false);
                }
                byte[] buffer = new byte[32768];
                long total;
                // total only feeds the progress listener; it is -1 when neither the header nor
                // expectedSize gives a size.
                if (contentLength != null) {
                    total = contentLength;
                } else {
                    Long expected = downloadRequest.expectedSize;
                    total = expected != null ? expected.longValue() : -1L;
                }
                InputStream stream = body.byteStream();
                long lastReport = 0L;
                long written = 0L;
                AtomicBoolean committed;
                while (true) {
                    DvbSubtitleDecoder.Companion.checkDeadline(this.startTime, downloadRequest.timeout);
                    committed = this.siblingCommitted;
                    // Because && binds tighter than ||, this cancels when a sibling has already
                    // committed, or when the coroutine is no longer active even with no sibling
                    // flag.
                    if (committed != null && committed.get() || !JobKt.isActive(getContext())) {
                        throw new CancellationException("Sibling lane already committed or cancelled");
                    }
                    int read = stream.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read != 0) {
                        long chunk = read;
                        long maxBytes = downloadRequest.maxBytes;
                        // Comparing against maxBytes - written avoids overflowing the sum: with
                        // maxBytes 100, written 90 and a 20-byte read, 20 > 10 throws
                        // DownloadError(100, 110).
                        if (chunk > maxBytes - written) {
                            throw new DownloadError(maxBytes, written + chunk);
                        }
                        // The offset is the running byte count, so chunks land back to back in the
                        // sink.
                        this.sink.writeAt(written, buffer, 0, read);
                        written += chunk;
                        Function2 listener = this.progressListener;
                        if (listener != null) {
                            // Progress is reported at most every 150 ms
                            long now = System.nanoTime() / 1000000L;
                            // Throttling means the last chunk can fall inside the 150 ms window,
                            // so the listener may never see written equal to total.
                            if (now - lastReport >= 150L) {
                                listener.invoke(written, total);
                                lastReport = now;
                            }
                        }
                    }
                }
                // Only checked when a length was declared; with no header, any byte count is
                // accepted.
                if (contentLength != null && written != contentLength.longValue()) {
                    return new FailureResult("Incomplete stream (" + written + "/" + contentLength + " bytes)", false);
                }
                // The length check runs first, so an incomplete lane never claims the flag; the
                // lane that loses compareAndSet throws without calling finish.
                if (committed != null && !committed.compareAndSet(false, true)) {
                    throw new CancellationException("Sibling lane won commit race");
                }
                long size = this.sink.finish(written, this.targetFile);
                // Set only after finish returns, so a failing finish leaves commitState
                // uncommitted.
                this.commitState.committed = true;
                return new CompletedDownload(url, size);
            }
            // 429 and 5xx responses are reported as failures, everything else throws
            if (code != 429 && code != 502 && code != 503 && code != 504 && (500 > code || code >= 600)) {
                throw new DownloadError(code);
            }
            return new FailureResult("HTTP " + code, false);
        } catch (Throwable thrown) {
            // Passes checked exceptions such as IOException from read through unchanged instead of
            // wrapping them.
            throw rethrow(thrown);
        }
    }

    /**
     * Type erasure turns the cast into a no-op, letting any Throwable be thrown without a throws
     * clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
