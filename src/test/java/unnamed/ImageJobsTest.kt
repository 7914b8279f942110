/*
 * Robolectric tests that drive the image jobs by hand and check their results. They step a crop
 * coroutine through its continuation, bound a decoded image to a maximum size, and report load
 * events to module listeners. They also map cache-skip values to cache sources and compare
 * drawable providers by the drawable they hold. Each test builds its own modules and AppContext
 * from the Robolectric application, so no state carries from one test to the next. Native graphics
 * mode makes Bitmap compress and decode do real work.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import expo.modules.image.ExpoImageViewWrapper
import expo.modules.image.enums.ImageTransitionCacheSkip
import expo.modules.image.records.ImageLoadEvent
import expo.modules.image.records.ImageSource
import expo.modules.imagemanipulator.ImageLoadOptions
import expo.modules.imagepicker.ImagePickerOptions
import expo.modules.interfaces.imageloader.ImageLoaderInterface
import java.io.File
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageJobsTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Records each onResourceReady call as one "width x height url" string, so a test can assert
   * both which listener heard a load and what it heard. It is open so HeardLater can be a distinct
   * class with the same recording.
   */
  open class Heard : Module(), ResourceReadyListener {
    val heard = ArrayList<String>()
    override fun onResourceReady(width: Int, height: Int, url: String) { heard += "$width x $height $url" }
  }

  /**
   * A second listener class, registered after Heard in reportsLoadToFirstListener, where the test
   * expects it to hear nothing.
   */
  class HeardLater : Heard()

  @Test
  fun cropLaunchesThenResumes() {
    val module = ExpoImagePickerModule()
    /**
     * Calls the crop coroutine directly with a hand-made Continuation. It returns the immediate
     * return value, plus a getter for the Result that arrives later through the continuation.
     */
    fun crop(): Pair<Any?, () -> Result<Any?>?> {
      var outcome: Result<Any?>? = null
      val coroutine = CropImageCoroutine(module, Uri.parse("file:///p.jpg"), ImagePickerOptions(), File("c.png"), Bitmap.CompressFormat.PNG, null)
      return coroutine(Continuation<Any?>(EmptyCoroutineContext) { outcome = it }) to { outcome }
    }
    val (first, done) = crop()
    /**
     * The coroutine must suspend until the launcher delivers a result, and the launcher's pending
     * request must carry the picked URI.
     */
    assertSame(COROUTINE_SUSPENDED, first)
    assertEquals("file:///p.jpg", module.cropImageLauncher.request!!.uri)
    module.cropImageLauncher.onResult(Result.success("cropped"))
    assertEquals("cropped", done()!!.getOrThrow())
    /**
     * The same launcher is reused for a second crop, and a failed result reaches the continuation
     * as a failure with its message intact.
     */
    val (_, failed) = crop()
    module.cropImageLauncher.onResult(Result.failure(IOException("cancelled")))
    assertEquals("cancelled", failed()!!.exceptionOrNull()!!.message)
    /**
     * Setting label to 2 puts the coroutine in a step it has no branch for, so invokeSuspend is
     * expected to throw IllegalStateException rather than resume.
     */
    val stray = CropImageCoroutine(module, Uri.EMPTY, ImagePickerOptions(), File("c.png"), Bitmap.CompressFormat.PNG, null).apply { label = 2 }
    assertThrows(IllegalStateException::class.java) { stray.invokeSuspend(Unit) }
  }

  @Test
  fun loadsWithinBounds() = runBlocking<Unit> {
    val file = File(app.cacheDir, "wide.png")
    file.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val module = ManipulatorModule()
    val context = AppContext(app, listOf(module))
    // JSValues.parse expects an array here, so the JSON object is wrapped in brackets and the
    // first element is filled into ImageLoadOptions.
    fun options(json: String) = JSValues.fill(ImageLoadOptions::class.java, JSValues.parse("[$json]")[0] as Map<*, *>) as ImageLoadOptions
    suspend fun size(options: ImageLoadOptions?) = ImageLoadTask(module, options, Uri.fromFile(file)).load()!!.let { "${it.width}x${it.height}" }
    // The 400x200 source scaled to maxWidth 100 keeps its 2:1 ratio and gives 100x50. With
    // maxWidth 150 and maxHeight 500, the width bound is the tighter one, so 150 by 75 fits.
    assertEquals("100x50", size(options("""{"maxWidth":100}""")))
    assertEquals("150x75", size(options("""{"maxWidth":150,"maxHeight":500}""")))
    assertEquals("400x200", size(null))
    // Once the ImageLoaderInterface service is removed from the registry, the same load is
    // expected to fail with MissingModuleException.
    context.services.registry.remove(ImageLoaderInterface::class.java)
    assertThrows(MissingModuleException::class.java) { runBlocking { size(null) } }
  }

  @Test
  fun reportsLoadToFirstListener() = runBlocking<Unit> {
    val first = Heard()
    val second = HeardLater()
    val host: ModuleHost = AppContext(app, listOf(ManipulatorModule(), first, second))
    val view = ExpoImageViewWrapper()
    val events = ArrayList<ImageLoadEvent>()
    view.onLoad.listener = { events += it }
    // A memory-cache load with a URL string yields cacheType "memory" and a source of 4 by 2. The
    // later remote load of a decoded drawable yields "none".
    ImageLoadEventCoroutine.run(view, ImageDataSource.MEMORY_CACHE, "https://x/a.png", 4, 2, ColorDrawable(), host)
    ImageLoadEventCoroutine.run(view, ImageDataSource.REMOTE, DecodedModelProvider(ColorDrawable()).provide(), 4, 2, ColorDrawable(), host)
    assertEquals(ImageLoadEvent("memory", ImageSource("https://x/a.png", 4, 2, null, false)), events[0])
    assertEquals("none", events[1].cacheType)
    // Only the first registered listener is expected to be told, and only once, for the URL load.
    assertEquals(listOf("4 x 2 https://x/a.png"), first.heard)
    assertTrue(second.heard.isEmpty())
    // runLocked runs its block while the view's mutex is held.
    ImageLoadEventCoroutine.runLocked(view, this) { assertTrue(view.mutex.isLocked) }
  }

  @Test
  fun skipsTransitionsByCacheSource() {
    // Each JS string is converted to an ImageTransitionCacheSkip and checked against every cache
    // source. "none" skips nothing, "memory" skips MEMORY only, and "all" skips both, listed in
    // values() order.
    val skipped = listOf("none", "memory", "all").map { js ->
      val skip = JSValues.convert(js, ImageTransitionCacheSkip::class.java, false) as ImageTransitionCacheSkip
      ImageCacheSource.values().filter(skip::skips)
    }
    assertEquals(listOf(emptyList(), listOf(ImageCacheSource.MEMORY), listOf(ImageCacheSource.DISK, ImageCacheSource.MEMORY)), skipped)
  }

  @Test
  fun providersOverOneDrawableAreEqual() {
    // Providers are equal only when they wrap the same drawable instance, with matching hash
    // codes. A fresh ColorDrawable of the same colour is not equal.
    val drawable = ColorDrawable(0xFF00FF00.toInt())
    val provider = DecodedModelProvider(drawable)
    assertEquals(provider, DecodedModelProvider(drawable))
    assertEquals(provider.hashCode(), DecodedModelProvider(drawable).hashCode())
    assertNotEquals(provider, DecodedModelProvider(ColorDrawable(0xFF00FF00.toInt())))
    assertEquals(DrawableModel(drawable), provider.provide())
  }
}
