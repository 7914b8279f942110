/*
 * Carries an optional maximum width and height for loading an image, both null when not given; its
 * introspection data comes from a shared constant.
 */
package expo.modules.imagemanipulator

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import unnamed.ImageLoadOptionsIntrospection
import unnamed.Introspectable
import unnamed.IntrospectionData

internal class ImageLoadOptions : Record, Introspectable {
  @Field
  val maxWidth: Int? = null

  @Field
  val maxHeight: Int? = null

  override val introspectionData: IntrospectionData
    get() = ImageLoadOptionsIntrospection.data
}
