/*
 * Shared helpers of the download engine: the OkHttp classes under the engine's names, the
 * coroutine building blocks the engine's hand-built lambdas run on, and small string, clamp and
 * logging helpers.
 */
package unnamed

import android.util.Log
import java.io.InputStream
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.connection.RealCall

typealias WebUrl = HttpUrl
typealias DownloadTarget = HttpUrl
typealias WebRequest = Request
typealias RequestBuilder = Request.Builder
typealias WebResponse = Response
typealias HttpResponse = Response
typealias WebCall = RealCall
typealias WebProtocol = Protocol
typealias HeaderList = Headers
typealias HttpClient = OkHttpClient
typealias HttpClientBuilder = OkHttpClient.Builder
typealias RequestDispatcher = Dispatcher
typealias ConnectionCache = ConnectionPool
typealias CancellableWaiter = CancellableContinuation<Any?>
typealias TaskScope = CoroutineScope
typealias JobHandle = Job
typealias Trio = Triple<Any?, Any?, Any?>
typealias ContinuationBase = CoroutineLambda
typealias ContextState = CoroutineUtils
typealias Timers = DelayUtils

val HttpUrl.text: String get() = toString()

fun ResponseBody.open(): InputStream = byteStream()

/** A (response, final URL, continuation) block, as a response handler is called. */
interface TernaryFunction : Function3<Any?, Any?, Any?, Any?>

/** Marks a failed resume value handed to [CoroutineLambda.invokeSuspend]. */
class FailedResult(@JvmField val exception: Throwable)

/**
 * Base of the hand-built coroutine state machines: invokeSuspend runs a step with the resumed
 * value and returns COROUTINE_SUSPENDED while it waits; a later resume runs the next step and
 * hands the final value to the completion.
 */
abstract class CoroutineLambda(arity: Int, completion: Continuation<*>?) : Continuation<Any?> {
    @Suppress("UNCHECKED_CAST")
    private val completion = completion as Continuation<Any?>?

    override val context: CoroutineContext get() = completion!!.context

    abstract fun invokeSuspend(result: Any?): Any?

    open fun create(completion: Continuation<*>): Continuation<*> = throw UnsupportedOperationException("create")

    override fun resumeWith(result: Result<Any?>) {
        val outcome = runCatching { invokeSuspend(result.exceptionOrNull()?.let(::FailedResult) ?: result.getOrNull()) }
        if (outcome.getOrNull() !== COROUTINE_SUSPENDED) completion!!.resumeWith(outcome)
    }
}

object ResultUtils {
    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is FailedResult) throw result.exception
    }

    fun log(message: String) {
        Log.w("LaneShunt", message)
    }
}

object Failures {
    fun report(message: String) = ResultUtils.log(message)
}

object BranchErrors {
    fun unmatched(): Nothing = throw IllegalStateException("No branch matched")
}

object Utilities {
    fun clampInt(value: Int, min: Int, max: Int) = value.coerceIn(min, max)
    @JvmStatic
    fun clampLong(value: Long, min: Long, max: Long) = maxOf(min, minOf(value, max))
    fun withAbbreviation(type: SimpleType, abbreviation: SimpleType) = type.copy(abbreviation = abbreviation)
}

object StringHelpers {
    @JvmStatic
    fun trim(text: String): CharSequence = text.trim()
}

object StringUtil {
    @JvmStatic
    fun isBlank(text: String) = text.isBlank()
}

object TextJoin {
    @JvmStatic
    fun concat(value: Int, prefix: String) = prefix + value
}

object IoDispatcher {
    val INSTANCE = Dispatchers.IO
}

object NonCancellableJob {
    val INSTANCE = NonCancellable
}

object JobFactory {
    fun newJob() = SupervisorJob()
}

object ContextOps {
    fun plus(first: CoroutineContext, second: CoroutineContext) = first + second
}

object CoroutineUtils {
    @JvmStatic
    fun isActive(context: CoroutineContext) = context.isActive
}

object DelayUtils {
    suspend fun delay(ms: Long) = kotlinx.coroutines.delay(ms)
    suspend fun pause(ms: Long) = kotlinx.coroutines.delay(ms)
}

object Suspensions {
    suspend fun awaitCancellable(block: (CancellableWaiter) -> Unit): Any? = suspendCancellableCoroutine(block)
}

object Launching {
    fun startAsync(scope: CoroutineScope, block: suspend CoroutineScope.() -> Any?) = scope.async(block = block)
    suspend fun onContext(context: CoroutineContext, block: suspend CoroutineScope.() -> Any?) = withContext(context, block)
}

suspend fun Builders.runScoped(block: suspend CoroutineScope.() -> Any?): Any? = coroutineScope(block)

fun Builders.scopeOf(context: CoroutineContext) = CoroutineScope(context)

class PoolThreadFactory(kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable) = Thread(runnable, "laneshunt-" + count.incrementAndGet()).apply { isDaemon = true }
}
