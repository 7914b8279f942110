/*
 * Names each audio stream file format, and its string is also its file extension.
 */
package expo.modules.audio

import expo.modules.kotlin.types.Enumerable

enum class AudioStreamFileFormat(val value: String) : Enumerable {
  WAV("wav"),
  PCM("pcm");

  fun getFileExtension(): String {
    return value
  }
}
