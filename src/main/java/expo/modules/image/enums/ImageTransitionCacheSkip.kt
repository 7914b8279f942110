/*
 * Decides from an image's cache source whether to skip its transition: None never skips, Memory
 * skips memory hits, and All skips both memory and disk hits.
 */
package expo.modules.image.enums

import expo.modules.kotlin.types.Enumerable
import unnamed.ImageCacheSource

enum class ImageTransitionCacheSkip(val value: String) : Enumerable {
  None("none"),
  Memory("memory"),
  All("all");

  /**
   * Returns whether the transition should be skipped or not.
   */
  fun skips(cacheType: ImageCacheSource): Boolean {
    return when (this) {
      None -> false
      Memory -> cacheType == ImageCacheSource.MEMORY
      All -> cacheType == ImageCacheSource.MEMORY || cacheType == ImageCacheSource.DISK
    }
  }
}
