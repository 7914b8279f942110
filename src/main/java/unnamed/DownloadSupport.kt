/*
 * Shared helpers of the download engine: the coroutine building blocks the engine's hand-built
 * lambdas run on, and small clamp and logging helpers.
 */
package unnamed

import android.util.Log
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

typealias ContinuationBase = CoroutineLambda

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

object Utilities {
    @JvmStatic
    fun clampLong(value: Long, min: Long, max: Long) = maxOf(min, minOf(value, max))
    fun withAbbreviation(type: SimpleType, abbreviation: SimpleType) = type.copy(abbreviation = abbreviation)
}

class PoolThreadFactory(kind: Int) : ThreadFactory {
    private val count = AtomicInteger()

    override fun newThread(runnable: Runnable) = Thread(runnable, "laneshunt-" + count.incrementAndGet()).apply { isDaemon = true }
}
