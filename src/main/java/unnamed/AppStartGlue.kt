/*
 * App start glue: the registered packages, the lazily built React host, the cached lifecycle
 * listeners, the splash keep condition and the reporting helpers that MainApplication and
 * MainActivity use.
 */
package unnamed

import android.app.Application
import android.util.Log
import java.io.IOException

class SyncLazy<T>(initializer: () -> T) : Lazy<T> by lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)

/** Kind 15 builds the React host from the registered packages. */
class ReactHostFactory(kind: Int, private val application: Application) : () -> ReactHost {
    override fun invoke() = ReactHost(application, PackageRegistry.packages())
}

interface AppPackage {
    fun modules(): List<Module>

    fun lifecycleListeners(): List<Any> = emptyList()
}

object PackageRegistry {
    @JvmStatic
    fun packages(): List<AppPackage> = listOf(object : AppPackage {
        override fun modules() = listOf<Module>(ExpoLaneShuntModule())
    })
}

object LifecycleDispatcher {
    @JvmField
    var listeners: List<Any>? = null
}

object ListenerErrors {
    @JvmStatic
    fun forListener(iterator: Iterator<Any>): Throwable =
        UnsupportedOperationException("Unsupported lifecycle listener: ${iterator.next()}")
}

object ErrorReporter {
    @JvmStatic
    fun report(e: IOException) {
        Log.e("MainApplication", "Native libraries failed to load", e)
    }
}

/** Kind 9 is the splash keep condition: it reports whether the splash is still kept. */
class SplashKeepCondition(kind: Int) : KeepOnScreenCondition {
    override fun shouldKeepOnScreen() = SplashScreenState.keep
}
