/*
 * Stand-in for shrunk Kotlin stdlib / kotlinx.coroutines entry points called from Java
 * (listOf, mapOf, launch with its default mask), handing on to the served libraries.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object ListUtil {
    @JvmStatic
    fun <T> singletonOf(element: T): List<T> = listOf(element)
}

object MapUtil {
    @JvmStatic
    fun <K, V> singletonMap(pair: Pair<K, V>): Map<K, V> = mapOf(pair)
}

object Coroutines {
    /** launch(scope, context, start, block) where mask bit 1 takes the default context, bit 2 the default start. */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, start: CoroutineStart?, block: suspend CoroutineScope.() -> Unit, mask: Int): Job =
        scope.launch(if (mask and 1 != 0) EmptyCoroutineContext else context!!, if (mask and 2 != 0) CoroutineStart.DEFAULT else start!!, block)
}
