// Stand-in for Expo image picker's module and its crop launcher (the crop screen itself is not rebuilt:
// the host delivers the crop outcome through onResult).
package unnamed

import android.graphics.Bitmap
import expo.modules.imagepicker.ImagePickerOptions
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class CropImageContractOptions(val uri: String, val opts: ImagePickerOptions, val outputFile: File, val outputFormat: Bitmap.CompressFormat)

/** Holds the launched crop request and its waiting continuation until the outcome arrives. */
class CropImageLauncher {
  var request: CropImageContractOptions? = null
  private var pending: Continuation<Any?>? = null

  @Suppress("UNCHECKED_CAST")
  fun launch(options: CropImageContractOptions, continuation: Continuation<*>): Any {
    request = options
    pending = continuation as Continuation<Any?>
    return COROUTINE_SUSPENDED
  }

  fun onResult(result: Result<Any?>) {
    val continuation = pending ?: return
    pending = null
    continuation.resumeWith(result)
  }
}

class ExpoImagePickerModule : Module() {
  val cropImageLauncher = CropImageLauncher()
}

class ManipulatorModule : Module()
