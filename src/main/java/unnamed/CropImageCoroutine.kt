/*
 * Runs one image-crop step as a hand-built coroutine state machine. invoke makes a fresh instance
 * tied to the caller's continuation and runs invokeSuspend. On the first pass, invokeSuspend
 * bundles the uri, options, output file and format into crop options and hands them, with itself,
 * to the module's crop launcher. When resumed, it rethrows any failure or returns the delivered
 * result.
 */
package unnamed

import android.graphics.Bitmap
import android.net.Uri

import expo.modules.imagepicker.ImagePickerOptions

import java.io.File

import kotlin.Unit
import kotlin.jvm.functions.Function1

class CropImageCoroutine(
  val owner: ExpoImagePickerModule,
  val uri: Uri,
  val options: ImagePickerOptions,
  val file: File,
  val format: Bitmap.CompressFormat,
  completion: kotlin.coroutines.Continuation<*>?,
) : ContinuationBase(1, completion), Function1<kotlin.coroutines.Continuation<*>, Any?> {
  /**
   * 0 means not started and 1 means awaiting the crop result; any other value reaches the
   * illegal-state branch.
   */
  var label: Int = 0

  override fun invoke(p1: kotlin.coroutines.Continuation<*>): Any? {
    return (create(p1) as CropImageCoroutine).invokeSuspend(Unit)
  }

  /**
   * Copies every captured argument, so each invoke runs on its own instance with label starting at
   * 0.
   */
  override fun create(p1: kotlin.coroutines.Continuation<*>): kotlin.coroutines.Continuation<*> = CropImageCoroutine(owner, uri, options, file, format, p1)

  override fun invokeSuspend(p1: Any?): Any? {
    when (label) {
      0 -> {
        ResultUtils.throwOnFailure(p1)
        val cropOptions = CropImageContractOptions(
          uri = uri.toString(),
          opts = options,
          outputFile = file,
          outputFormat = format,
        )
        // Set before launching, so the resume lands in the result branch.
        label = 1
        return owner.cropImageLauncher.launch(cropOptions, this)
      }

      1 -> {
        ResultUtils.throwOnFailure(p1)
        return p1
      }

      else -> {
        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
      }
    }

    return null
  }
}
