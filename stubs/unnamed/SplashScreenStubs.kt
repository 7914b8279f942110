// Stand-in for androidx core-splashscreen and Expo's splash-screen state: the splash theme shows
// until the content view may draw.
package unnamed

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import app.galrero.mobile.R
import com.facebook.react.bridge.ReactMarker
import com.facebook.react.bridge.ReactMarkerConstants

fun interface KeepOnScreenCondition {
    fun shouldKeepOnScreen(): Boolean
}

open class SplashScreenController(@JvmField val activity: Activity) {
    open fun install() {
        SplashScreenState.keep = true
        // A fixed theme is used, whereas androidx core-splashscreen applies the splash theme's
        // postSplashScreenTheme attribute.
        activity.setTheme(R.style.AppTheme)
    }

    fun setKeepCondition(condition: KeepOnScreenCondition) {
        val content = activity.findViewById<View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (condition.shouldKeepOnScreen()) return false
                content.viewTreeObserver.removeOnPreDrawListener(this)
                return true
            }
        })
    }
}

class SplashScreenControllerApi31(activity: Activity) : SplashScreenController(activity) {
    override fun install() {
        super.install()
        // Removes the splash view at once, whereas androidx sets an exit listener only when the
        // app passes one.
        activity.splashScreen.setOnExitAnimationListener { it.remove() }
    }
}

object SplashScreenState {
    @Volatile
    @JvmField
    var keep = true

    @JvmField
    val markerListener = ReactMarker.MarkerListener { name ->
        if (name == ReactMarkerConstants.CONTENT_APPEARED) keep = false
    }
}

/** Kind 3 holds drawing while the splash is kept, then removes itself. */
class ContentPreDrawListener(kind: Int, private val view: View) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (SplashScreenState.keep) return false
        view.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
