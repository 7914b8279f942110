/*
 * Holds the options for recording an audio stream to a file: an optional URI, an optional
 * directory, and a format that defaults to WAV; its introspection data comes from a shared
 * constant.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL
import unnamed.Introspectable
import unnamed.IntrospectionData
import unnamed.RecordingOptionsIntrospection

class AudioStreamFileRecordingOptions : Record, Introspectable {
  @Field
  var uri: URL? = null
  @Field
  var directory: RecordingDirectory? = null

  @Field
  var format: AudioStreamFileFormat = AudioStreamFileFormat.WAV

  override val introspectionData: IntrospectionData
    get() = RecordingOptionsIntrospection.data
}
