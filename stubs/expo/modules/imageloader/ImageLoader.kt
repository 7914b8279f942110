// Stand-in for Expo's image loader service: decodes a file, content or resource URI into a Bitmap.
package expo.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import expo.modules.interfaces.imageloader.ImageLoaderInterface
import java.io.File
import java.io.InputStream

class ImageLoader(private val context: Context) : ImageLoaderInterface {
  private fun open(uri: Uri): InputStream =
    if (uri.scheme == null || uri.scheme == "file") File(uri.path!!).inputStream()
    else context.contentResolver.openInputStream(uri)!!

  /** Decodes with the largest power-of-two subsampling that keeps the image at or above the bounds. */
  override fun a(url: String, maxWidth: Int?, maxHeight: Int?, listener: ImageLoaderInterface.ResultListener) {
    try {
      val uri = Uri.parse(url)
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      open(uri).use { BitmapFactory.decodeStream(it, null, bounds) }
      var sample = 1
      while ((maxWidth != null || maxHeight != null) &&
        bounds.outWidth / (sample * 2) >= maxOf(maxWidth ?: 1, 1) &&
        bounds.outHeight / (sample * 2) >= maxOf(maxHeight ?: 1, 1)
      ) sample *= 2
      val bitmap = open(uri).use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
      if (bitmap != null) listener.onSuccess(bitmap) else listener.onFailure(null)
    } catch (e: Exception) {
      listener.onFailure(e)
    }
  }

  override fun b(url: String, listener: ImageLoaderInterface.ResultListener) = a(url, null, null, listener)
}
