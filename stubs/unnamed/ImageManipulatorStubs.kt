// Stand-in for Expo image manipulator's module, load listener, bitmap scaling and missing-module error.
package unnamed

import android.graphics.Bitmap
import android.net.Uri
import expo.modules.interfaces.imageloader.ImageLoaderInterface
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.roundToInt

class MissingModuleException(val code: Int) : IllegalStateException("Required module is missing (code $code)")

/** Load listeners chosen by kind; kind 0 resumes a loading coroutine with the bitmap or the failure. */
class ImageResultListener(kind: Int, private val continuation: Continuation<Bitmap>, private val uri: Uri) :
  ImageLoaderInterface.ResultListener {
  override fun onSuccess(bitmap: Bitmap) = continuation.resume(bitmap)

  override fun onFailure(cause: Throwable?) =
    continuation.resumeWithException(IOException("Could not load the image: $uri", cause))
}

object BitmapScaler {
  /** Scales down, keeping the aspect ratio, to fit the bounds that are given; never scales up. */
  fun scale(bitmap: Bitmap, maxWidth: Int?, maxHeight: Int?): Bitmap {
    val factor = minOf(1.0, (maxWidth ?: bitmap.width).toDouble() / bitmap.width, (maxHeight ?: bitmap.height).toDouble() / bitmap.height)
    if (factor >= 1.0) return bitmap
    return Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * factor).roundToInt()), maxOf(1, (bitmap.height * factor).roundToInt()), true)
  }
}
