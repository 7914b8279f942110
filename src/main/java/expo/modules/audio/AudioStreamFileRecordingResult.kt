/*
 * Describes a finished audio stream file recording: its URI, channel count, encoding, sample rate,
 * byte size and duration. Unset numeric fields stay zero, and the encoding stays FLOAT32.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL
import unnamed.Introspectable
import unnamed.IntrospectionData
import unnamed.RecordingResultIntrospection

class AudioStreamFileRecordingResult : Record, Introspectable {
  @Field
  var uri: URL? = null
  @Field
  var channels: Int = 0
  @Field
  var encoding: AudioStreamEncoding = AudioStreamEncoding.FLOAT32
  @Field
  var sampleRate: Int = 0
  @Field
  var size: Long = 0
  @Field
  var duration: Double = 0.0

  override val introspectionData: IntrospectionData
    get() = RecordingResultIntrospection.data
}
