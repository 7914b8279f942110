// Stand-in for the React Native host and activity (no JavaScript engine): the host holds the Expo app
// context with the registered modules and gives a plain root view saying the app runs.
package unnamed

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.galrero.mobile.MainApplication
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants
import com.facebook.react.bridge.WritableMap
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsProvider
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn

class ReactHost(application: Application, packages: List<AppPackage>) {
    val appContext = AppContext(application, packages.flatMap { it.modules() })

    fun createRootView(context: Context): View = ReactRootView(context)
}

class ReactRootView(context: Context) : TextView(context) {
    init {
        text = "The app is running (no JavaScript engine on this host)"
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ReactMarker.logMarker(ReactMarkerConstants.CONTENT_APPEARED)
    }
}

open class BaseReactActivity : HostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isEdgeToEdgeFeatureFlagOn && Build.VERSION.SDK_INT >= 30) window.setDecorFitsSystemWindows(false)
        setContentView((application as MainApplication).reactHost.value.createRootView(this))
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() = moveToBackOrFinish()

    open fun moveToBackOrFinish() = finish()
}

abstract class ReactViewEvent(surfaceId: Int, viewTag: Int) {
    abstract fun getCoalescingKey(): Short
    abstract fun getEventData(): WritableMap?
    abstract fun getEventName(): String
}

enum class ReleaseChannel { CANARY, EXPERIMENTAL, STABLE }

object ReleaseChannelConfig {
    @JvmField
    var releaseChoice = ReleaseChannel.STABLE
}

class PrimaryChannelFeatureFlags(kind: Int) : ReactNativeFeatureFlagsProvider {
    override fun useCanaryFeatures() = true
    override fun useExperimentalFeatures() = true
}

/** Kind 0 is the experimental channel's set, kind 1 the stable one's. */
class ChannelFeatureFlags(private val kind: Int) : ReactNativeFeatureFlagsProvider {
    override fun useCanaryFeatures() = false
    override fun useExperimentalFeatures() = kind == 0
}

object FeatureFlagSetup {
    /** The native new-architecture entry point has nothing to load on this host. */
    @JvmStatic
    fun withFeatureFlags() {
    }
}
