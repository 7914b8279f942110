// Stand-in for androidx fragment hosting (FragmentActivity, its host callbacks' bases, FragmentManager,
// owner interfaces), core's window insets builders and Consumer, and the executor's task wrapper.
package unnamed

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

/**
 * The activity's lifecycle: the registry that moves it through its states comes only as an AAR, so
 * it stays initialized and has no event to send an observer.
 */
class HostLifecycle : Lifecycle() {
    override val currentState = State.INITIALIZED

    /**
     * The observer is dropped. androidx's LifecycleRegistry keeps each observer and brings it up
     * to the current state, sending it the matching events.
     */
    override fun addObserver(observer: LifecycleObserver) {}

    override fun removeObserver(observer: LifecycleObserver) {}
}

open class HostActivity : Activity() {
    @JvmField
    val lifecycle: Lifecycle = HostLifecycle()
    @JvmField
    val stateController = StateController()
    private val backDispatcher = OnBackPressedDispatcher()
    private val modelStore = ModelStore()
    @JvmField
    val fragments = FragmentsController(ActivityContextAdapter(this))
    private val configurationListener: ValueConsumer = ConfigOrIntentConsumer(this, 0)
    private val newIntentListener: ValueConsumer = ConfigOrIntentConsumer(this, 1)

    fun getBackDispatcher() = backDispatcher

    fun getModelStore() = modelStore

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationListener.accept(newConfig)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        newIntentListener.accept(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        fragments.host.childManager.stateSaved = true
    }
}

class FragmentsController(@JvmField val host: ActivityContextAdapter) {
    fun noteStateNotSaved() = host.childManager.noteStateNotSaved()
}

class ChildManager {
    @JvmField
    var stateSaved = false

    fun noteStateNotSaved() {
        // Only this flag is cleared. androidx's FragmentManager also clears its stopped flag and
        // passes the call on to its fragments.
        stateSaved = false
    }
}

class StateController {
    @JvmField
    val registry: Any = StateRegistry()
}

class StateRegistry

class ModelStore

abstract class ActivityHostBase {
    abstract fun hasWindow(): Boolean
    abstract fun findViewById(id: Int): View?
}

interface ModelStoreOwner {
    fun getModelStore(): ModelStore
}

interface BackDispatcherOwner : LifecycleOwnerHolder {
    fun getBackDispatcher(): OnBackPressedDispatcher
}

interface RegistryOwner : LifecycleOwnerHolder {
    fun getStateRegistry(): StateRegistry
}

fun interface AttachListener {
    fun onAttached()
}

fun interface ValueConsumer {
    fun accept(value: Any?)
}

class CompatWindowInsets {
    @JvmField
    val impl = InsetsCompat(this)
}

open class InsetsBuilderBase {
    /**
     * This gives empty insets whichever builder is used. androidx's WindowInsetsCompat.Builder
     * builds its insets from the values set on it.
     */
    fun build() = CompatWindowInsets()
}

open class InsetsBuilderApi29 : InsetsBuilderBase()

open class InsetsBuilderApi30 : InsetsBuilderApi29()

open class InsetsBuilderApi31 : InsetsBuilderApi30()

class InsetsBuilderApi34 : InsetsBuilderApi31()

data class InsetValues(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    companion object {
        @JvmField
        val NONE = InsetValues(0, 0, 0, 0)
    }
}

class CutoutInfo

interface StyleSpanMarker

class SerialTask(private val owner: SerialExecutor, private val task: Runnable, kind: Int, flag: Boolean) : Runnable {
    override fun run() {
        try {
            task.run()
        } finally {
            owner.scheduleNext()
        }
    }
}
