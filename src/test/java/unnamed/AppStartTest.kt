/*
 * Checks how MainApplication and MainActivity start under Robolectric: the release channel and
 * feature flags taken from the manifest, the module registry, the empty lifecycle listener list,
 * the splash hold and back-press handling. Each test puts back the static state it changes in a
 * finally block, so later tests in the same process see the defaults.
 */
package unnamed

import android.os.Build
import android.view.ViewGroup
import android.widget.TextView
import app.galrero.mobile.MainActivity
import app.galrero.mobile.MainApplication
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop
import com.facebook.react.views.view.isEdgeToEdgeFeatureFlagOn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startUpFromManifestTakesStableChannelAndRejectsListeners() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        assertEquals(ReleaseChannel.STABLE, ReleaseChannelConfig.releaseChoice)
        val flags = ReactNativeFeatureFlagsCxxInterop.provider as ChannelFeatureFlags
        assertFalse(flags.useExperimentalFeatures())
        assertTrue(isEdgeToEdgeFeatureFlagOn)
        // Start-up leaves this list empty, and any entry makes a configuration change throw, as
        // the next lines check.
        assertEquals(emptyList<Any>(), LifecycleDispatcher.listeners)
        assertTrue("ExpoLaneShunt" in app.reactHost.value.appContext.registry.holders)
        LifecycleDispatcher.listeners = listOf("listener")
        try {
            assertThrows(UnsupportedOperationException::class.java) { app.onConfigurationChanged(app.resources.configuration) }
        } finally {
            // Reset even when the assertion fails, since the listener list is static and shared by
            // every test.
            LifecycleDispatcher.listeners = emptyList()
        }
    }

    @Test
    fun splashIsKeptUntilRootViewContentAppears() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
        assertTrue(SplashKeepCondition(9).shouldKeepOnScreen())
        // dispatchOnPreDraw returns true when a listener cancels the draw, so before the content
        // appears drawing is held back along with the splash.
        assertTrue(content.viewTreeObserver.dispatchOnPreDraw())
        controller.start().resume().visible()
        assertFalse(SplashKeepCondition(9).shouldKeepOnScreen())
        assertFalse(content.viewTreeObserver.dispatchOnPreDraw())
        assertTrue((content.getChildAt(0) as TextView).text.contains("running"))
    }

    @Test
    fun backPressMovesTaskBackOnSdk30AndFinishesOnSdk35() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set through reflection for this one press and put back at once, so the second
        // press runs at the runner's own SDK level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            activity.onBackPressed()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
