/*
 * Returned when a stream file recording starts. It carries only the file URI, which stays null
 * unless set, and its introspection data comes from a shared constant.
 */
package expo.modules.audio

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.net.URL
import unnamed.Introspectable
import unnamed.IntrospectionData
import unnamed.RecordingStartResultIntrospection

class AudioStreamFileRecordingStartResult : Record, Introspectable {
  @Field
  var uri: URL? = null

  override val introspectionData: IntrospectionData
    get() = RecordingStartResultIntrospection.data
}
