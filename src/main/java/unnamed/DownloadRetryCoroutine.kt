/*
 * Both attempts run as children of a supervisor job and report into one shared event channel,
 * while the calling coroutine is the only reader and alone updates the local state flags. Each
 * event is handled in the order it arrives: a start signal may launch the fallback, a success or
 * status result returns at once, and a failure is returned only once no attempt is left to report.
 * Whatever the exit path, the finally block cancels and joins every remaining attempt before the
 * result reaches the caller.
 */
package unnamed

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl

/**
 * Races a primary download attempt against a fallback attempt that is started on demand and
 * returns the first conclusive result. A failure is returned once no attempt is left to report
 * or the calling scope is no longer active.
 */
object DownloadRetryCoroutine {
    suspend fun run(
        scope: CoroutineScope,
        source: DownloadSource,
        url: HttpUrl,
        file: File,
        options: DownloadRequest,
        deadline: Long,
        cancelled: AtomicBoolean,
        onProgress: (Long, Long?) -> Unit,
    ): ScopedOutcome {
        // A capacity of Int.MAX_VALUE makes the channel unlimited, so attempts never suspend on
        // send, even after this loop has stopped reading.
        val feed = Channel<AttemptEvent>(Int.MAX_VALUE)
        // The parent is the caller's job, so cancelling the caller cancels the attempts, and a
        // supervisor keeps one crashing attempt from cancelling its siblings.
        val supervisor = SupervisorJob(scope.coroutineContext[Job])
        val attempts = CoroutineScope(scope.coroutineContext + supervisor)
        var fallbackUsed = false
        var primaryDone = false
        var fallbackDone = false
        // These hold the most recent failure's message and whether any failure was retryable; if
        // the caller's scope goes inactive before any failure arrives, the default message with
        // retryable false is returned.
        var retryable = false
        var failMsg = "Transient network failure"

        // Starts the fallback attempt at most once.
        fun startFallback() {
            // The isActive check keeps a fallback from being launched once the supervisor has been
            // cancelled in the finally block.
            if (!fallbackUsed && attempts.isActive) {
                fallbackUsed = true
                attempts.launch {
                    source.downloadFallback(feed, url, file, options, deadline, cancelled)
                }
            }
        }

        attempts.launch {
            source.downloadPrimary(feed, url, file, options, deadline, cancelled, onProgress)
        }
        attempts.launch {
            // This runs alongside the primary and posts into the same feed that the loop reads.
            options.scheduleFallbackSignal(feed)
        }
        try {
            while (scope.isActive) {
                when (val event = feed.receive()) {
                    is StartFallbackEvent -> {
                        // After the primary has reported, a late start signal is ignored, because
                        // a primary failure already starts the fallback itself.
                        if (!primaryDone) startFallback()
                    }
                    is PrimaryResultEvent -> {
                        primaryDone = true
                        val result = event.result
                        if (result.isFailure) {
                            // This is non-null because isFailure was checked just above.
                            val e = result.exceptionOrNull()!!
                            // A cancellation is only tolerated when it was requested; with no
                            // fallback left to report, the race ends as a failure.
                            if (e !is CancellationException || !cancelled.get()) throw e
                            if (!fallbackUsed || fallbackDone) return DownloadFailed(failMsg, retryable)
                            continue
                        }
                        // The attempt count is 2 whenever the fallback was launched, even though
                        // the primary won, and the last flag is false because the result came from
                        // the primary.
                        when (val outcome = result.getOrThrow()) {
                            is AttemptSuccess ->
                                return DownloadSucceeded(outcome.url, outcome.bytes, if (fallbackUsed) 2 else 1, false)
                            is AttemptCompletedWithStatus ->
                                return DownloadFinishedWithStatus(outcome.url, outcome.size, outcome.validator)
                            is AttemptFailure -> {
                                failMsg = outcome.message
                                retryable = retryable || outcome.retryable
                                // If the primary fails first, the fallback is launched and the
                                // loop waits for it; if the fallback is still running, the loop
                                // also keeps waiting.
                                if (!fallbackUsed) {
                                    startFallback()
                                    continue
                                }
                                if (fallbackDone) return DownloadFailed(failMsg, retryable)
                            }
                        }
                    }
                    is FallbackResultEvent -> {
                        fallbackDone = true
                        val result = event.result
                        if (result.isFailure) {
                            val e = result.exceptionOrNull()!!
                            if (e !is CancellationException || !cancelled.get()) throw e
                            if (primaryDone) return DownloadFailed(failMsg, retryable)
                            continue
                        }
                        when (val outcome = result.getOrThrow()) {
                            is AttemptSuccess ->
                                return DownloadSucceeded(outcome.url, outcome.bytes, 2, true)
                            is AttemptCompletedWithStatus ->
                                return DownloadFinishedWithStatus(outcome.url, outcome.size, outcome.validator)
                            is AttemptFailure -> {
                                failMsg = outcome.message
                                // Here retryable is OR-ed with the primary's value, for example
                                // primary true and fallback false gives true, in either order.
                                retryable = retryable || outcome.retryable
                                if (primaryDone) return DownloadFailed(failMsg, retryable)
                            }
                        }
                    }
                }
            }
            // This is reached only when the caller's scope is no longer active.
            return DownloadFailed(failMsg, retryable)
        } finally {
            // NonCancellable lets the join finish even while the caller is being cancelled, so no
            // attempt is still running after run returns.
            withContext(NonCancellable) { supervisor.cancelAndJoin() }
            // Cancelling the channel drops any events that were never read.
            feed.cancel()
        }
    }
}
