// Stand-in for Expo image's load-source types, model wrappers and module listener contracts.
package unnamed

import android.graphics.drawable.Drawable
import kotlinx.coroutines.sync.Mutex

/** Where the image pipeline took a resource from. */
enum class ImageDataSource { LOCAL, REMOTE, DATA_DISK_CACHE, RESOURCE_DISK_CACHE, MEMORY_CACHE }

enum class ImageCacheSource {
  NONE, DISK, MEMORY;

  companion object {
    fun fromDataSource(source: ImageDataSource) = when (source) {
      ImageDataSource.DATA_DISK_CACHE, ImageDataSource.RESOURCE_DISK_CACHE -> DISK
      ImageDataSource.MEMORY_CACHE -> MEMORY
      else -> NONE
    }
  }
}

typealias LoadSourceType = ImageCacheSource

typealias ModuleHost = AppContext

interface ResourceReadyListener {
  fun onResourceReady(width: Int, height: Int, url: String)
}

/** A model that is already decoded, so no module hears about it. */
interface ExcludedModel

interface MutexOwner {
  val mutex: Mutex
}

interface ModelProvider {
  fun provide(): Any
}

data class DrawableModel(val drawable: Drawable) : ExcludedModel
