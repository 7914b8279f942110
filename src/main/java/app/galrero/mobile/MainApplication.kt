/*
 * Sets up the app process. onCreate picks a release channel, loads native libraries through
 * SoLoader, overrides the React Native feature flags for that channel and turns on edge-to-edge.
 * Last, it gathers lifecycle listeners from the registered packages. The React host is built
 * lazily from a factory. onConfigurationChanged uses the same listener list cached in
 * LifecycleDispatcher, so whichever method runs first fills it.
 */
package app.galrero.mobile

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.react.views.view.setEdgeToEdgeFeatureFlagOn
import com.facebook.soloader.SoLoader
import java.io.IOException
import unnamed.ChannelFeatureFlags
import unnamed.ErrorReporter
import unnamed.FeatureFlagSetup
import unnamed.LifecycleDispatcher
import unnamed.ListenerErrors
import unnamed.PackageRegistry
import unnamed.PrimaryChannelFeatureFlags
import unnamed.ReactHostFactory
import unnamed.ReleaseChannel
import unnamed.ReleaseChannelConfig
import unnamed.SyncLazy

class MainApplication : Application() {

	@JvmField
	val reactHost = SyncLazy(ReactHostFactory(15, this))

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		val listeners = LifecycleDispatcher.listeners
			?: PackageRegistry.packages()
				.flatMap { it.lifecycleListeners() }
				.also { LifecycleDispatcher.listeners = it }
		// Any collected lifecycle listener is unsupported here and raises an error.
		val iterator = listeners.iterator()
		if (iterator.hasNext()) {
			throw ListenerErrors.forListener(iterator)
		}
	}

	override fun onCreate() {
        super.onCreate()

        // The channel name is fixed, so valueOf resolves "STABLE" directly; an unknown name would
        // throw IllegalArgumentException and fall back to STABLE.
        val releaseChannel = try {
            "stable".uppercase()
                .let(ReleaseChannel::valueOf)
        } catch (e: IllegalArgumentException) {
            ReleaseChannel.STABLE
        }
        ReleaseChannelConfig.releaseChoice = releaseChannel

        // If the native libraries fail to load, the error is reported and the rest of startup is
        // skipped, including the flag overrides and listener collection.
        try {
            SoLoader.init(this, OpenSourceMergedSoMapping)
        } catch (e: IOException) {
            ErrorReporter.report(e)
            return
        }

        // The ReleaseChannel ordinal picks the flag set: 0 uses the primary set, while 1 and 2 use
        // the channel set with arguments 0 and 1.
        when (ReleaseChannelConfig.releaseChoice.ordinal) {
            0 -> ReactNativeFeatureFlagsCxxInterop.override(PrimaryChannelFeatureFlags(0))
            1 -> ReactNativeFeatureFlagsCxxInterop.override(ChannelFeatureFlags(0))
            2 -> ReactNativeFeatureFlagsCxxInterop.override(ChannelFeatureFlags(1))
            else -> throw NoWhenBranchMatchedException()
        }

        FeatureFlagSetup.withFeatureFlags()
        setEdgeToEdgeFeatureFlagOn()

        val listeners = LifecycleDispatcher.listeners
            ?: PackageRegistry.packages()
                .flatMap { it.lifecycleListeners() }
                .also { LifecycleDispatcher.listeners = it }
        // Any collected lifecycle listener is unsupported here and raises an error.
        val iterator = listeners.iterator()
        if (iterator.hasNext()) {
            throw ListenerErrors.forListener(iterator)
        }
    }

	companion object {
		const val MARKER = 0
	}
}
