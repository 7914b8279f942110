// Stand-in for Expo's image loader interface.
package expo.modules.interfaces.imageloader

import android.graphics.Bitmap

interface ImageLoaderInterface {
  /** Loads with bounds (either may be null). */
  fun a(url: String, maxWidth: Int?, maxHeight: Int?, listener: ResultListener)

  /** Loads at full size. */
  fun b(url: String, listener: ResultListener)

  interface ResultListener {
    fun onSuccess(bitmap: Bitmap)
    fun onFailure(cause: Throwable?)
  }
}
