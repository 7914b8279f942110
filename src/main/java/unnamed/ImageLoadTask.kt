/*
 * Loads an image URI as a Bitmap through the image loader service registered in the app context,
 * suspending until the listener resumes, then scales the result to the optional maximum width and
 * height.
 */
package unnamed

import android.graphics.Bitmap
import android.net.Uri
import expo.modules.imagemanipulator.ImageLoadOptions
import expo.modules.interfaces.imageloader.ImageLoaderInterface
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ImageLoadTask(private val owner: ManipulatorModule, private val options: ImageLoadOptions?, private val uri: Uri) {
    suspend fun load(): Bitmap? {
        val context = owner.appContext()
        // Without a registered loader the call throws MissingModuleException.
        val loader = context.services.registry[ImageLoaderInterface::class.java] as? ImageLoaderInterface
            ?: throw MissingModuleException(26)
        val width = options?.maxWidth
        val height = options?.maxHeight
        val bitmap = suspendCancellableCoroutine<Bitmap> { continuation ->
            val cont = ImageResultListener(0, continuation, uri)
            val uriStr = uri.toString()
            // With no bounds the loader's b is called; otherwise a receives both bounds, either of
            // which may be null.
            if (width == null && height == null) {
                loader.b(uriStr, cont)
            } else {
                loader.a(uriStr, width, height, cont)
            }
        }
        return BitmapScaler.scale(bitmap, width, height)
    }
}
