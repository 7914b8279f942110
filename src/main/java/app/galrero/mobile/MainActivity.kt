/*
 * Starts the React screen behind a splash screen and changes back handling on older Android
 * versions. onCreate first installs either the API 31 or the legacy splash controller, then
 * registers a React marker listener and a pre-draw listener on the content view, and then sets the
 * keep condition, all before the base onCreate runs with a null bundle.
 */
package app.galrero.mobile

import android.os.Build
import android.os.Bundle
import android.view.View
import com.facebook.react.bridge.ReactMarker
import unnamed.BaseReactActivity
import unnamed.ContentPreDrawListener
import unnamed.SplashKeepCondition
import unnamed.SplashScreenController
import unnamed.SplashScreenControllerApi31
import unnamed.SplashScreenState

class MainActivity : BaseReactActivity() {

    override fun moveToBackOrFinish() {
        if (Build.VERSION.SDK_INT <= 30) {
            // moveTaskToBack returns false when the task could not be moved, and only then does
            // the base behaviour run.
            if (!moveTaskToBack(false)) {
                super.moveToBackOrFinish()
            }
            return
        }

        super.moveToBackOrFinish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splashScreen: SplashScreenController = if (Build.VERSION.SDK_INT >= 31) {
            SplashScreenControllerApi31(this)
        } else {
            SplashScreenController(this)
        }
        splashScreen.install()
        ReactMarker.addListener(SplashScreenState.markerListener)

        val content = findViewById<View>(android.R.id.content)

        content.viewTreeObserver.addOnPreDrawListener(
            ContentPreDrawListener(
                3,
                content
            )
        )

        splashScreen.setKeepCondition(SplashKeepCondition(9))
        super.onCreate(null)
    }
}
